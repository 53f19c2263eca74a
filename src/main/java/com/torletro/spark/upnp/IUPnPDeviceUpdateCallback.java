package com.torletro.spark.upnp;

/**
 * The device has been updated
 * */
public interface IUPnPDeviceUpdateCallback {
	/**
	 * The device has arrived
	 * 
	 * @param deviceUpdaObject
	 *            the device update object
	 * */
	void arrive(UPnPDeviceUpdateObject deviceUpdaObject);

	/**
	 * The device has departed
	 * <p>
	 * when the program cannot contact this device,this method will be invoked,
	 * so client should not handle this device anymore
	 * 
	 * @param deviceUpdaObject
	 *            the device update object
	 * */
	void depart(UPnPDeviceUpdateObject deviceUpdaObject);

	/**
	 * The device has been updated
	 * <p>
	 * it is same as the method arrive
	 * 
	 * @param deviceUpdaObject
	 *            the device update object
	 * */
	void update(UPnPDeviceUpdateObject deviceUpdaObject);
}
