/*
 * Nested checked exceptions for the UPnP code, all extending UPnPException so one catch covers
 * them; each only carries a message.
 */
package com.torletro.spark.upnp;

public class UPnPExceptions {
  public static class UPnPException extends Exception {
    public UPnPException(String msg) {
      super(msg);
    }
  }
  
  /**
   * Thrown by UPnPDeviceObject when the description cannot be fetched.
   */
  public static class UPnPBadDescriptionUrlException extends UPnPException {
    public UPnPBadDescriptionUrlException(String msg) {
      super(msg);
    }
  }
  
  /**
   * Thrown when the description fails to parse or its UDN differs from the one given.
   */
  public static class UPnPBadDeviceDescriptionException extends UPnPException {
    public UPnPBadDeviceDescriptionException(String msg) {
      super(msg);
    }
  }
  
  public static class UPnPInvalidArgumentException extends UPnPException {
    public UPnPInvalidArgumentException(String msg) {
      super(msg);
    }
  }
  
  public static class UPnPSocketErrorException extends UPnPException {
    public UPnPSocketErrorException(String msg) {
      super(msg);
    }
  }
  
  public static class UPnPNoAvailableAddressException extends UPnPException {
    public UPnPNoAvailableAddressException(String msg) {
      super(msg);
    }
  }
}
