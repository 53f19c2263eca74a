/*
 * Discovers SSDP devices: start opens a multicast socket, registers handlers for NOTIFY and 200 OK
 * messages, and starts a thread that repeats an M-SEARCH every 3 seconds. Each received message is
 * turned into flat JSON and passed to the callback as alive, update or depart. The sender thread
 * field is guarded by this object's monitor and is cleared once the socket reports closed.
 */
package com.torletro.remotecontrol_free;

import android.content.Context;
import android.util.Log;

import com.torletro.spark.upnp.ssdp.ISSDPRequestHandler;
import com.torletro.spark.upnp.ssdp.SSDPException;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.upnp.ssdp.SSDPRequest;
import com.torletro.spark.utilities.Logger;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SSDPClient {

	private static final String 		TAG = "SSDPClient";
	private SSDPMUSocket		   		mSocket = null;
	private ISSDPPacketRspCallback		mSSDPRspCallback = null;

	private Thread					    mMSearchSenderThread = null;
	private Context						mContext = null;

	// ------------------ PUBLIC
	public SSDPClient() {
		this(null);
	}

	public SSDPClient(Context context) {
		mContext = context;
	}

	/**
	 * Each call replaces mSocket with a newly started socket, and a running sender moves to it on
	 * its next round. A null callback becomes a no-op one, so the handlers never need a null
	 * check.
	 */
	public void start(String st, String mxSeconds, ISSDPPacketRspCallback rspCallback) throws SSDPException {

		boolean isSocketInited = initMUSocket();
		if( !isSocketInited )
			return; //fail

		// set SSDPRsp Callback
		// ----------------------------------------------
		if( rspCallback == null )
			mSSDPRspCallback = new DummySSDPRspCallback();
		else
			mSSDPRspCallback = rspCallback;

		// These status line strings are the handler keys, and stop and finalize remove the
		// handlers by the same strings.
		mSocket.addSSDPRequestHandler( "NOTIFY * HTTP/1.1" , new NotifyHandler());
		mSocket.addSSDPRequestHandler( "HTTP/1.1 200 OK", new PassiveRspHandler());

		// m-search
		// ----------------------------------------------
		initMsearch(st, mxSeconds);
	}

	public void stop() {
		if( mSocket != null ) {
			mSocket.removeSSDPRequestHandler("NOTIFY * HTTP/1.1");
			mSocket.removeSSDPRequestHandler("HTTP/1.1 200 OK");
			mSocket.stop();
		}
	}

	/**
	 * Performs the same teardown as stop for a client that is dropped without calling it.
	 */
	protected void finalize() throws Throwable {
		if( mSocket != null ) {
			mSocket.removeSSDPRequestHandler("NOTIFY * HTTP/1.1");
			mSocket.removeSSDPRequestHandler("HTTP/1.1 200 OK");
			mSocket.stop();
		}
		super.finalize();
	}

	// ------------------ PRIVATE

	private boolean initMUSocket() {
		mSocket = new SSDPMUSocket(mContext);
		mSocket.start();
		return true;
	}

	/**
	 * If setting a parameter throws, the error is only printed and the request is sent as built so
	 * far. While a sender thread exists no second one is started, and the running one keeps
	 * sending the payload it was created with.
	 */
	private void initMsearch(String st, String mxSeconds) {
		// m-search
		// ----------------------------------------------
		SSDPRequest request = new SSDPRequest();
		request.setStatusLine("M-SEARCH * HTTP/1.1");
		try {
			request.setParam("MX", mxSeconds);
			request.setParam("HOST", "239.255.255.250:1900");
			request.setParam("MAN", "\"ssdp:discover\"");
			request.setParam("ST", st);
		} catch (SSDPException e) {
			e.printStackTrace();
		}

        String msearch_payload = request.getData();
        Logger.debug(TAG, msearch_payload);

		//start sender thread
		synchronized (this) {
			if( mMSearchSenderThread == null ) {
				mMSearchSenderThread = new MSearchSender(msearch_payload);
				mMSearchSenderThread.start();
			}
		}
	}

	// the sender's socket check and its clearing are one step under the lock, so a start() meanwhile
	// either finds the sender going on with the new socket or starts a new one
	private synchronized boolean keepSending() {
		if( !mSocket.isClosed() )
			return true;
		mMSearchSenderThread = null;
		return false;
	}


	class MSearchSender extends Thread {

		String mRequestData = null;

		public MSearchSender(String requestData) {
			mRequestData = requestData;
		}

		public void run() {
			// resend the M-SEARCH every 3 seconds until the socket is closed
			try {
				if( mSocket == null ) {
					initMUSocket();
				}
				do {
					// destination "host:port" from the system property ssdp.search.address, the SSDP group by default
					String[] dest = System.getProperty("ssdp.search.address", "239.255.255.250:1900").split(":");
					mSocket.msend(dest[0], Integer.parseInt(dest[1]), mRequestData);
					// The loop sends, then sleeps, then checks, so M-SEARCHes go out at 0, 3, 6
					// seconds and so on. A socket stopped during a sleep ends the loop with no
					// further send.
					Thread.sleep( 3 * 1000 );
				} while (keepSending());

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Clears the field only if it still names this thread, so a newer sender started
			// meanwhile stays recorded.
			synchronized (SSDPClient.this) {
				if( mMSearchSenderThread == this )
					mMSearchSenderThread = null;
			}
		}
	}


	/**
	 * Builds one JSON object from the parameters, with keys lower-cased in the English locale and
	 * both keys and values quoted and escaped. For example, NTS ssdp:alive gives
	 * {"nts":"ssdp:alive"}, and no parameters give {}.
	 */
	class PacketToJSON{
		public String toJSON(SSDPRequest request) {

        	String jsonStr = "{";

        	int counter = 0;
        	for( Map.Entry<String, String> entry : request.getParams().entrySet()) {
        		String key = entry.getKey();
        		String val = entry.getValue();
        		if( counter > 0)
        			jsonStr += ",";
				jsonStr += JSONObject.quote(key.toLowerCase( Locale.ENGLISH)) + ":" + JSONObject.quote(val);
				counter++;
        	}
    		jsonStr += "}";

    		Log.i(TAG, "jsonStr:"+jsonStr);
    		return jsonStr;
		}
	}


	/**
	 * A status line starting with HTTP, in any case, counts as alive. Otherwise NTS selects alive,
	 * update or depart, and a missing or other NTS value is only logged.
	 */
	private class NotifyHandler extends PacketToJSON implements ISSDPRequestHandler {
		@Override
        public void handleRequest(SSDPRequest request, String mSrcAddr, int mSrcPort) {

			if(request.getStatusLine().toUpperCase().startsWith("HTTP") )
			{
				mSSDPRspCallback.alive(toJSON(request));
			} else {
				String nts = request.getParam("NTS");
				Logger.debug(TAG, "receive request from "+mSrcAddr+":"+mSrcPort+" - nts="+nts);
				if( nts != null ) {
					if( nts.equals("ssdp:alive")   ) {
						mSSDPRspCallback.alive(toJSON(request));
					} else if( nts.equals("ssdp:update") ) {
						mSSDPRspCallback.update(toJSON(request));
					} else if( nts.equals("ssdp:byebye") ) {
						mSSDPRspCallback.depart(toJSON(request));
					}
				}
			}
		}
	}

	/**
	 * Applies the same rules as NotifyHandler to messages under the 200 OK key, so search replies
	 * reach the callback as alive.
	 */
	private class PassiveRspHandler extends PacketToJSON implements ISSDPRequestHandler {
		@Override
        public void handleRequest(SSDPRequest request, String mSrcAddr, int mSrcPort) {

			if(request.getStatusLine().toUpperCase().startsWith("HTTP") )
			{
			    mSSDPRspCallback.alive(toJSON(request));
			} else {
				String nts = request.getParam("NTS");
				Logger.debug(TAG, "receive request from "+mSrcAddr+":"+mSrcPort+" - nts="+nts);
				if( nts != null ) {
					if( nts.equals("ssdp:alive")   ) {
						mSSDPRspCallback.alive(toJSON(request));
					} else if( nts.equals("ssdp:update") ) {
						mSSDPRspCallback.update(toJSON(request));
					} else if( nts.equals("ssdp:byebye") ) {
						mSSDPRspCallback.depart(toJSON(request));
					}
				}
			}
		}
	}


	private class DummySSDPRspCallback implements ISSDPPacketRspCallback {
		public void alive(String json) {}
		public void depart(String json) {}
		public void update(String json) {}
	}
}
