/*
 * Mutable, package-visible record of device strings and an integer version, all starting non-null.
 */
package com.torletro.remotecontrol_free;

public class UPnPDeviceInfo
{
	String mDeviceName="";
	String mUsn="";
	String mIconUrl="";
	String mLocationIP="";
	String mLocation="";
	String mControlUrl="";
	int mAPIVersion=0;
}
