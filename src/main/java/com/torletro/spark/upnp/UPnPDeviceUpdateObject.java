/*
 * Carries one device change event; UPnPDeviceList fills it with upnp:rootdevice and a null control
 * URL for retired devices.
 */
package com.torletro.spark.upnp;

public class UPnPDeviceUpdateObject {
  public String uuid = null;
  public String friendlyName = null;
  public String serviceType = null;
  public String controlUrl = null;  // null if that is non-service entry
  
  public UPnPDeviceUpdateObject(String u, String f, String s, String c) {
    uuid = u;
    friendlyName = f;
    serviceType = s;
    controlUrl = c;
  }
}
