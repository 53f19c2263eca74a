/*
 * Callback for one parsed SSDP message, given with the host and port it came from.
 */
package com.torletro.spark.upnp.ssdp;

public interface ISSDPRequestHandler {
    public void handleRequest(SSDPRequest request, String fromhost, int fromport);
}
