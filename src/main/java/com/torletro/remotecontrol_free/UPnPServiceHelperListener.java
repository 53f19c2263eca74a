package com.torletro.remotecontrol_free;

import java.util.HashMap;

/**
 * Base class whose callbacks all do nothing, so a subclass overrides only the events it handles.
 */
public class UPnPServiceHelperListener
{
	public void onConnectSuccess(String usn) {
	}
	
	public void onNeedWifi() {
	}
	
	public void onConnectFail(String usn) {
	}
	
	public void onDeviceInfoUpdate(HashMap deviceInfoMap) {
	}

	public void onVersionNotSupport() {
	}
	
	public void onConnectNeedPassword(String usn) {
	}

}
