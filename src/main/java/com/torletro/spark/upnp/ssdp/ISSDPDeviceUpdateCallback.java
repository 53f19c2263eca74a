package com.torletro.spark.upnp.ssdp;

/**
 * Receives device presence events built from SSDP NOTIFY messages and M-SEARCH responses.
 */
public interface ISSDPDeviceUpdateCallback {

    /** This function is called when device is advertised now. */
    public void alive(String uuid, String nt, String location, int maxage, String server);

    /** This function is called when device is updated. */
    public void update(String uuid, String nt, String location, int maxage, String server);

    /** This function is called when device is unadvertised now. */
    public void depart(String uuid, String nt);

}
