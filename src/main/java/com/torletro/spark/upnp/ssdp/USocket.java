/*
 * Wraps one DatagramSocket for unicast sending and receiving. Each open variant closes any current
 * socket first, and the methods catch exceptions and report failure as false or null, most of them
 * with a logged warning.
 */
package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class USocket {
	private static final String TAG = "SSDPUSocket";  
	private DatagramSocket mUSocket = null;                      
	private String mLocalAddr = null;                                	 

	public DatagramSocket getSocket() {
		return mUSocket;
	}
	
	public String getLocalAddr() {
		return mLocalAddr;
	}

	public void setLocalAddr(String localAddr) {
		mLocalAddr = localAddr;
	}

	public USocket() {
		open();
	}

	public USocket(String bindAddr, int bindPort) {
		open(bindAddr, bindPort);
	}

	public boolean close() {
		if (mUSocket == null)
			return true;
		try {
			mUSocket.close();
			// The field is cleared only when close succeeds.
			mUSocket = null;
		}
		catch(Exception e) {
			Logger.warning(TAG, e);
			return false;
		}
		return true;
	}

	public boolean open() {
		close();
		try {
			// Binds to any local address and a port the system picks.
			mUSocket = new DatagramSocket();
		}
		catch(Exception e) {
			Logger.warning(TAG, e);
			return false;
		}
		return true;
	}

	public boolean open(int bindPort) {
		close();
		try {
			InetSocketAddress bindSockAddr = new InetSocketAddress(bindPort);
			mUSocket = new DatagramSocket(null);
			// Address reuse must be set before bind to take effect, which is why the socket is
			// created unbound with null.
			mUSocket.setReuseAddress(true);
			mUSocket.bind(bindSockAddr);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private boolean open(String bindAddr, int bindPort) {
		close();
		try {
			InetSocketAddress bindSockAddr = new InetSocketAddress(InetAddress.getByName(bindAddr),
					bindPort);
			mUSocket = new DatagramSocket(bindSockAddr);
		} catch (Exception e) {
			Logger.warning(TAG, e);
			return false;
		}
		// The local address is recorded only when binding succeeded.
		setLocalAddr(bindAddr);
		return true;
	}

	public DatagramPacket receive() {
		// A fresh SSDP.MAX_BUF buffer per call; a longer datagram is cut to that size.
		byte[] buffer = new byte[SSDP.MAX_BUF];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			// Blocks until a datagram arrives; any exception, including a socket that was never
			// opened, yields null.
			mUSocket.receive(packet);
		} catch (Exception e) {
			Logger.warning(TAG, e);
			return null;
		}
		return packet;
	}

	public boolean send(String addr, int port, String data) {
		InetAddress ia;
		try {
			// The address is resolved on every send, and data is encoded with the platform default
			// charset.
			ia = InetAddress.getByName(addr);
			byte[] bytes = data.getBytes();
			DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, ia, port);
			mUSocket.send(sendPacket);
		} catch (Exception e) {
			Logger.warning(TAG, "addr = " + mUSocket.getLocalAddress().getHostName());
		    Logger.warning(TAG, "port = " + mUSocket.getLocalPort());
			Logger.warning(TAG, e);
			return false;
		}
		return true;
	}
}
