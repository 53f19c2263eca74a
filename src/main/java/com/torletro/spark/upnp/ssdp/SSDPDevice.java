/*
 * Advertises one device and its service types over SSDP through a shared SSDPMUSocket. The
 * constructor registers an inner handler for M-SEARCH requests; the socket's reader threads call
 * it, and it unicasts one 200 OK per matching type. start() runs this object on its own thread,
 * which multicasts ssdp:alive for the root device and every listed type once per half max-age,
 * then sends ssdp:byebye after stop() clears the thread field. addService and removeService change
 * the type list that both paths read, and announce the change at once.
 */
package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class SSDPDevice implements Runnable {
	private static final String TAG = "SSDPDevice";  
	private static final String TARGET_HOST = "239.255.255.250:1900";
	
	private SSDPMUSocket mSocket = null;                          
	private String mDeviceUuid = null; 
	/**
	 * descriptionUrlProto and descriptionUrlPostString hold the description URL without its host,
	 * so each message can rebuild it around the socket's local address.
	 */
	private String descriptionUrlProto = null;
	private String descriptionUrlPostString = null;	
	private int mMaxAge = 1800;
	private String mServerString = null;	
	/**
	 * Service types besides the root device; read by the announcement loop and by search replies.
	 */
	private ArrayList<String> mServices;
	/**
	 * The thread whose run loop counts as current; stop() nulls it to end the loop.
	 */
	private Thread mAdvertisementThread;

	private class MSearchResponseHandler implements ISSDPRequestHandler {
		/** Constructor */
		public MSearchResponseHandler() {}

		/** Handler */
		public void handleRequest(SSDPRequest request, String sourceIP, int sourcePort) {
			
			// Requests without an ST header get no reply.
			String st = request.getParam("ST");
			if (st == null)
				return;

			int mx;
			try {
				// A missing or non-numeric MX becomes 1, since parseInt also throws
				// NumberFormatException on null; the result is then clamped to 1..5.
				mx = Integer.parseInt(request.getParam("MX"));
			} catch (NumberFormatException e) {
				mx = 1;
			}
			if (mx > 5)
				mx = 5;
			else if (mx < 1)
				mx = 1;

			// mx << 10 is mx*1024, so MX 3 bounds the random delay at 3072 ms, and MX 10, clamped
			// to 5, bounds it at 5120 ms.
			long waitTimeInMilli = MiscUtils.getRandomNumber(0, mx << 10);
			try {
				// This sleep runs on the socket thread that dispatched the request, so that thread
				// reads nothing else until it ends; an interrupt only cuts the delay short and the
				// reply is still sent.
				Thread.sleep(waitTimeInMilli);
			} catch (InterruptedException e) {
				Logger.warning(TAG, e);
			}
			
			responseMSearch(st, sourceIP, sourcePort);
		}
	}

	/**
	 * Constructor
	 * @param socket
	 * @param uuid
	 * @param descriptionUrl
	 * @param maxAge
	 * @param serverString
	 */
	public SSDPDevice(SSDPMUSocket socket, String uuid, String descriptionUrl, int maxAge, String serverString) {
		mServices = new ArrayList<String>();
		mAdvertisementThread = null;
		mSocket = socket;
		mDeviceUuid = uuid;
		setDescriptionUrl(descriptionUrl);
		mMaxAge = maxAge;
		mServerString = serverString;
		// The socket upper-cases the key, so only requests whose start line matches this text
		// apart from case reach the handler.
		mSocket.addSSDPRequestHandler("M-SEARCH * HTTP/1.1", new MSearchResponseHandler());
	}

	public String getUuid() {
		return mDeviceUuid;
	}
	
	private void setDescriptionUrl(String urlString) {
		int hostIndex = urlString.indexOf("://") + 3;
	    descriptionUrlProto = urlString.substring(0, hostIndex);
	    int postIndex = urlString.indexOf(':', hostIndex);
	    if (postIndex < 0) {
			postIndex = urlString.indexOf('/', hostIndex);
		}
	    if (postIndex < 0) {
	    	postIndex = urlString.length();
	    }
	    descriptionUrlPostString = urlString.substring(postIndex);
	}

	private String getDescriptionUrl(String host) {
		return descriptionUrlProto + host + descriptionUrlPostString;
	}
	
	@Override
	protected void finalize() {
		// Undoes the handler registration made in the constructor.
		mSocket.removeSSDPRequestHandler("M-SEARCH * HTTP/1.1");
	}

	public void run() {
		Thread currentThread = Thread.currentThread();
		// stop() does not interrupt the sleep, so the loop sees the cleared field, and byebye goes
		// out, only after the current sleep ends.
		while (currentThread == mAdvertisementThread) {
			try {
				announce("ssdp:alive");
			} catch (SSDPException e) {
				Logger.warning(TAG, e);
			}
			
			// Alive messages repeat every half of the advertised max-age, so control points hear
			// the next one before the last expires: 1800 seconds gives 900,000 ms.
			long sleepMilli = mMaxAge * 1000 / 2;
			
			try {
				Thread.sleep(sleepMilli);
			} catch (InterruptedException e) {
				Logger.warning(TAG, e);
			}
		}

		// Reached once the field no longer points at this thread; multicasts byebye for the root
		// device and each type still listed.
		try {
			announce("ssdp:byebye");
		} catch (SSDPException e) {
			Logger.warning(TAG, e);
		}
	}
	
	public void start() {
		Logger.debug(TAG, "[start]");
		StringBuffer buffer = new StringBuffer();
		buffer.append("SSDP Device Advertiser/");
		String localAddr = (mSocket.getLocalAddress());
		if (localAddr != null && localAddr.length() > 0) {
			buffer.append(mSocket.getLocalAddress());
			buffer.append(':');
			buffer.append(mSocket.getLocalPort());
			buffer.append(" -> ");
			buffer.append(mSocket.getMulticastGroup());
		}
		//start new thread for running
		Logger.debug(TAG, "[start] starting handler thread");
		// The thread name carries the socket's local address, port and group when an address is
		// known; a second start() replaces the field, so the earlier thread leaves its loop.
		mAdvertisementThread = new Thread(this, buffer.toString());
		mAdvertisementThread.start();
		Logger.debug(TAG, "[start] done");
	}

	public void stop() {
		mAdvertisementThread = null;
	}

	public void addService(String st) {
		Logger.debug(TAG, "[addService]");
		// The new type is multicast as alive at once rather than waiting for the next round.
		mServices.add(st);
		try {
			Logger.debug(TAG, "[addService] msending ...");
			String messageContent = getAnnounceString(st, "ssdp:alive");
			mSocket.msend(SSDP.MULTICAST_GROUP, SSDP.PORT, messageContent); 
		} catch (SSDPException e) {
			e.printStackTrace();
		}
		
		Logger.debug(TAG, "[addService] done");
	}
	
	public void removeService(String st) {
		// Removes the first equal entry and multicasts byebye for that type whether or not it was
		// listed.
		mServices.remove(st);
		try {
			mSocket.msend(SSDP.MULTICAST_GROUP, SSDP.PORT, getAnnounceString(st, "ssdp:byebye"));
		} catch (SSDPException e) {
			e.printStackTrace();
		}
	}

	private void announce(String type) throws SSDPException {
		// Slot 0 is the root device, so the array has one more slot than the list; every message
		// is built before any is sent, so a build failure sends none of that round.
		String[] dataStrings = new String[mServices.size() + 1];

		dataStrings[0] = getAnnounceString("upnp:rootdevice", type);
		int i = 1;
		for (String st : mServices) {
			dataStrings[i++] = getAnnounceString(st, type);
		}

		for (String data : dataStrings) {
			if (data != null)
				mSocket.msend(SSDP.MULTICAST_GROUP, SSDP.PORT, data);
		}
	}

	private String getAnnounceString(String nt, String nts) throws SSDPException {
		SSDPRequest request = new SSDPRequest();
		request.setStatusLine("NOTIFY * HTTP/1.1");
		request.setParam("HOST", TARGET_HOST);
		request.setParam("CACHE-CONTROL", "max-age=" + mMaxAge);
		// LOCATION is rebuilt per message from the socket's local address, not from the host in
		// the URL given to the constructor.
		request.setParam("LOCATION", getDescriptionUrl(getCurrentHostAddress()));
		request.setParam("NT", nt);
		request.setParam("NTS", nts);
		// USN joins the device UUID and the type with "::", the same form the search reply uses.
		request.setParam("USN", mDeviceUuid + "::" + nt);
		request.setParam("SERVER", mServerString);
		return request.getData();
	}

	/**
	 * Send response according to the "ssdp:all" and "services"
	 * @param st
	 * @param addr
	 * @param port
	 */
	private void responseMSearch(String st, String addr, int port) {
		// ssdp:all means that all devices response
		if (st.equals("ssdp:all")) {
			// first send the root device response
			_responseMSearch("upnp:rootdevice", addr, port);
			// then send responses for the other services
			for (Iterator<String> i = mServices.iterator(); i.hasNext();) {
				_responseMSearch(i.next(), addr, port);
			}
		} else
			_responseMSearch(st, addr, port);
	}

	private void _responseMSearch(String st, String addr, int port) {
		// Types that are neither the root device nor listed are dropped silently, including a
		// specific search for an unknown type.
		if (st.equals("upnp:rootdevice") || (mServices.contains(st))) {
			try {
				SSDPMSearchResponse response = new SSDPMSearchResponse(st,
						mDeviceUuid, getDescriptionUrl(getCurrentHostAddress()), mMaxAge, mServerString, "");
				String data = response.getData();
				// Replies are unicast to the address and port the search came from.
				mSocket.send(addr, port, data);
			} catch (SSDPException e) {
				e.printStackTrace();
			}
		}
	}

	private String getCurrentHostAddress() {
		//local address of the socket
		String ipAddr = mSocket.getLocalAddress().toString();
		return ipAddr;
	}

}
