package com.torletro.spark.upnp;

/**
 * When there is check device timeout, this function will be triggered
 * 
 * @see UPnPDeviceList
 * */
public interface IUPnPRetiringDeviceCallback {
	/**
	 * @param deviceUpdaObject
	 *            the device update object
	 * */
	public void depart(UPnPDeviceUpdateObject deviceUpdaObject);
}
