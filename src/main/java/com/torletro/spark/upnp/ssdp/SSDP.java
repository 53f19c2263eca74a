/*
 * Holds the SSDP protocol constants shared by the sockets, the request handlers and message
 * building: header names, the multicast address and port, the start lines for search, response and
 * notify messages, and the NTS values that select alive, update or byebye handling.
 */
package com.torletro.spark.upnp.ssdp;

public class SSDP {
    public static final String HEADER_NT = "NT";
    public static final String HEADER_NTS = "NTS";
    public static final String HEADER_MAN = "MAN";
    public static final String HEADER_MX = "MX";
    public static final String HEADER_ST = "ST";
    public static final String HEADER_USN = "USN";
    public static final String HEADER_CACHE_CONTROL = "CACHE-CONTROL";
    public static final String HEADER_EXT = "EXT";
    public static final String HEADER_HOST = "HOST";
    public static final String HEADER_LOCATION = "LOCATION";
    public static final String HEADER_SERVER = "SERVER";

    public static final String MULTICAST_GROUP = "239.255.255.250";
    public static final int PORT = 1900;
    public static final String STATUS_LINE_HTTP_OK = "HTTP/1.1 200 OK";
    public static final String STATUS_LINE_MSEARCCH = "M-SEARCH * HTTP/1.1";
    public static final String STATUS_LINE_NOTIFY = "NOTIFY * HTTP/1.1";
    /**
     * The quotes belong to the value, since the MAN header carries a quoted string.
     */
    public static final String HEADER_VALUE_MAN_SSDPDISCOVER = "\"ssdp:discover\"";
    public static final String HEADER_VALUE_ST_SSDPALL = "ssdp:all";
    public static final String HEADER_VALUE_CACHE_CONTROL_MAX_AGE = "max-age";
    public static final String HEADER_VALUE_NTS_SSDP_ALIVE = "ssdp:alive";
    public static final String HEADER_VALUE_NTS_SSDP_BYEBYE = "ssdp:byebye";
    public static final String HEADER_VALUE_NTS_SSDP_UPDATE = "ssdp:update";
    public static final String UPNP_ROOTDEVICE = "upnp:rootdevice";
    /**
     * Receive buffer size in bytes for MUSocket; longer datagrams are cut to this length.
     */
    public static final int MAX_BUF = 2048;
}
