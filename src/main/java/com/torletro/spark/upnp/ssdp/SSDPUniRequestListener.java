/*
 * Shares one reference-counted request listener bound to the first host address HostInterface
 * reports. getInstance creates and starts it on first use and counts each call; finalizeInstance
 * decrements the count and stops and drops the instance when it returns to zero, all under one
 * lock.
 */
package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.HostInterface;
import com.torletro.spark.utilities.Logger;

public class SSDPUniRequestListener extends SSDPMUSocket {
	private static final String TAG = "SDPUniRequestListener"; 
	private static Object sInstanceLock = new Object();
	private static SSDPUniRequestListener sInstance = null;
	private static int sReferenceCount = 0;

	/**
	 * Singleton
	 */
	public static final SSDPUniRequestListener getInstance() throws SSDPException {
		synchronized(sInstanceLock) {
			if (sInstance == null) {
				int count = HostInterface.getNHostAddresses();
				String[] address = new String[count];
				for (int n = 0; n < count; n++){
					address[n] = HostInterface.getHostAddress(n);
					Logger.debug(TAG, address[n]);
				}
				// Nothing is created or counted when no address exists; the caller gets
				// NO_AVAILABLE_ADDRESS.
				if (count == 0)
					throw new SSDPException(TAG, SSDPErrorCode.NO_AVAILABLE_ADDRESS, "Cannot find available address to bind");
				sInstance = new SSDPUniRequestListener(address[0]);
				sInstance.start();
			}
			// Each successful call must be matched by one finalizeInstance call.
			sReferenceCount++;
			return sInstance;
		}
	}
	
	public static final void finalizeInstance() {
		synchronized(sInstanceLock) {
			sReferenceCount--;
			if (sReferenceCount == 0) {
				sInstance.stop();
				sInstance = null;
			}
		}
	}
	
	private SSDPUniRequestListener(String bindAddr) {
		super(bindAddr);
	}
}
