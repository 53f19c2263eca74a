/*
 * Callback that UPnPDevice invokes after it handles a disconnect request.
 */
package com.torletro.spark.upnp;

public interface IUPnPDeviceCallback {
	void notifyDisconnect();
}
