/*
 * Builds the 200 OK reply to an M-SEARCH as packet headers, with USN as uuid::st and EXT set to
 * the cookie argument.
 */
package com.torletro.spark.upnp.ssdp;

public class SSDPMSearchResponse extends SSDPPacket {

	public SSDPMSearchResponse(String st, String deviceUuid, String descriptionUrl, int maxAge, String serverString,
			String cookie) throws SSDPException {
		setStatusLine("HTTP/1.1 200 OK");
		setParam("ST", st);
		setParam("USN", deviceUuid + "::" + st);
		setParam("LOCATION", descriptionUrl);
		setParam("CACHE-CONTROL", "max-age=" + maxAge);
		setParam("SERVER", serverString);
		setParam("EXT", cookie);
	}
}
