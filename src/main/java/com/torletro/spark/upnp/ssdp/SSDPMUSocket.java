/*
 * Listens for SSDP requests on a multicast socket and routes each one, by its upper-cased start
 * line, to a registered ISSDPRequestHandler. start() runs two reader threads: this object's run
 * loop reads with receive() and an anonymous thread reads with lreceive(); both parse the datagram
 * into an SSDPRequest and call handleRequest. Handlers run on the reader thread that got the
 * packet, so a slow handler holds up that reader. stop() clears both thread fields and closes the
 * socket.
 */
package com.torletro.spark.upnp.ssdp;

import android.content.Context;

import com.torletro.spark.utilities.Logger;

import java.net.DatagramPacket;
import java.util.HashMap;

public class SSDPMUSocket extends MUSocket implements Runnable {
	private static final String TAG = "SSDPMUSocket";
	private String mBindAddress = null;                                   // The bind address of this socket
	private int mBindPort = SSDP.PORT;                                           // The bind port of this socket
	private HashMap<String, ISSDPRequestHandler> mMapRequestHandler = new HashMap<String, ISSDPRequestHandler>();        // Request handlers keyed by status line

	private Thread mSearchResponderThread = null;
	private Thread mSSDPListenThread = null;
	
	public void addSSDPRequestHandler(String statusLine, ISSDPRequestHandler callback) {
		// One handler per upper-cased start line; registering the same line again replaces the
		// earlier handler.
		mMapRequestHandler.put(statusLine.toUpperCase(), callback);
	}

	public void removeSSDPRequestHandler(String statusLine) {
		mMapRequestHandler.remove(statusLine.toUpperCase());
	}

	public SSDPMUSocket(String bindSourceAddress) {
		// Uses the default SSDP port and group with no Context.
		this(bindSourceAddress, SSDP.PORT, SSDP.MULTICAST_GROUP, null);
	}
	
	public SSDPMUSocket(String bindSourceAddress, Context context) {
		this(bindSourceAddress, SSDP.PORT, SSDP.MULTICAST_GROUP, context);
		Logger.debug(TAG, "ip:" + bindSourceAddress);		
	}
	
	public SSDPMUSocket(Context context) {
		super(SSDP.PORT, SSDP.MULTICAST_GROUP, context);
	}
	
	public SSDPMUSocket(String bindAddr, int bindPort, String multicastGroup, Context context) {
		super(bindAddr, bindPort, multicastGroup, context);
		mBindAddress = bindAddr;
		mBindPort = bindPort;				
	}
	
	@Override
    public boolean open(String bindAddress, int bindPort, String multicastGroup) {
    	return super.open(bindAddress, bindPort, multicastGroup);
    }
	
	public void run() {
		Thread currentThread = Thread.currentThread();
		// The loop ends when stop() clears the field or receive() returns null.
		while (mSearchResponderThread == currentThread) {
			Thread.yield();
			Logger.debug(TAG, "[searchResponderThread] receiving datagram packet ... ");
			DatagramPacket datagramRequest = receive();
			if (datagramRequest == null) {
				Logger.warning(TAG, "[searchResponderThread] receiving datagram packet ... ");
				break;
			} else {
				String addr = datagramRequest.getAddress().getHostAddress();
				int port = datagramRequest.getPort();
				try {
					// A start line with fewer than three tokens makes SSDPRequest throw; that
					// packet is logged and dropped and reading goes on.
					SSDPRequest packet = new SSDPRequest(new String(datagramRequest.getData()));
					handleRequest(packet, addr, port);
				} catch (SSDPException e) {
					Logger.warning(TAG, e);
				}
			}
		}			
		Logger.debug(TAG, "[searchResponderThread] left ");
	}
	
    private void handleRequest(SSDPRequest packet, String addr, int port) {
        String statusLine = packet.getStatusLine().toUpperCase();
        Logger.debug(TAG, "receive ssdp package: statue line = " + statusLine);

	    // Lookup is by the whole start line, so "m-search * http/1.1" matches the M-SEARCH handler
	    // but a line with extra spaces does not.
	    ISSDPRequestHandler callback = mMapRequestHandler.get(statusLine);
		if (callback == null) {
			Logger.warning(TAG, "cannot get handler, status line is " +
				packet.getStatusLine() + ", ip=" + addr);
		} else {
			// Runs synchronously on the calling reader thread.
			callback.handleRequest(packet, addr, port);
		}
    }
    
	public void start() {
		StringBuffer buffer = new StringBuffer();
    	buffer.append("SSDP Device Search Responder/");
    	String localAddr = (getLocalAddress());
		if (localAddr != null && localAddr.length() > 0) {
			buffer.append(getLocalAddress());
			buffer.append(':');
			buffer.append(getLocalPort());
			buffer.append(" -> ");
			buffer.append(getMulticastGroup());
		}
		//start new thread for running
		mSearchResponderThread = new Thread(this, buffer.toString());   		
		mSearchResponderThread.start();
		
		//start another thread to receive messages on the listen socket
		mSSDPListenThread = new Thread(new Runnable() {
					public void run() {
						Thread currentThread = Thread.currentThread();
						while (mSSDPListenThread == currentThread) {
							Thread.yield();
							Logger.debug(TAG, "[SSDPListenThread] receiving datagram packet ... ");
							DatagramPacket datagramRequest = lreceive();
							if (datagramRequest == null) {
								Logger.warning(TAG, "[SSDPListenThread] receiving datagram packet ... ");
								break;
							} else {
								try {
									SSDPRequest packet = new SSDPRequest(new String(datagramRequest.getData()));
									handleRequest(packet, datagramRequest.getAddress().getHostAddress(),
													datagramRequest.getPort());
									
								} catch (SSDPException e) {
									Logger.warning(TAG, e);
								}
							}
						}							
						Logger.debug(TAG, "[searchResponderThread] left ");
					}
				});  
		mSSDPListenThread.start();
	}
	
	public void stop() {
		// Clearing the fields makes each loop exit at its next check; close() then releases the
		// socket.
		mSearchResponderThread = null;
		mSSDPListenThread = null;
		close();
	}
}
