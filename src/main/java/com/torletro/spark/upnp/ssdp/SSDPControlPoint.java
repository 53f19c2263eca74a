/*
 * Discovers UPnP devices over SSDP and reports them through an ISSDPDeviceUpdateCallback. The
 * constructor registers two handlers on the given SSDPMUSocket, keyed by the NOTIFY and the 200 OK
 * start lines, and only then multicasts one M-SEARCH. Both handlers check the required headers,
 * split the USN into uuid and type, match the type against NT or ST, parse max-age and then call
 * alive, update or depart. finalize() removes the two handlers under the same keys.
 * getMsearchResult() stands apart: a blocking one-shot search on a socket of its own.
 */
package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SSDPControlPoint {
    private static final java.lang.String TAG = "SSDPControlPoint";
    private SSDPMUSocket mSocket = null;
    private ISSDPDeviceUpdateCallback mDeviceUpdateCallback = null;


    /**
     * st and mx go into the M-SEARCH ST and MX headers as given; a null callback becomes a no-op,
     * so the handlers never test it for null.
     */
    public SSDPControlPoint(SSDPMUSocket socket, java.lang.String st, java.lang.String mx, ISSDPDeviceUpdateCallback callback) throws SSDPException {
        mSocket = socket;

        // allow null callback
        mDeviceUpdateCallback = null == callback ? new DummySSDPDeviceUpdateCallback() : callback;

        // register advertise handler (NOTIFY) and search response handler (OK)
        mSocket.addSSDPRequestHandler(SSDP.STATUS_LINE_NOTIFY, new NotifyHandler());
        mSocket.addSSDPRequestHandler(SSDP.STATUS_LINE_HTTP_OK, new SearchResponseHandler());

        // send search message
        initMsearch(st, mx);
    }

    protected void finalize() throws Throwable {
        // unregister the SSDP handlers added in the constructor
        mSocket.removeSSDPRequestHandler(SSDP.STATUS_LINE_NOTIFY);
        mSocket.removeSSDPRequestHandler(SSDP.STATUS_LINE_HTTP_OK);
        super.finalize();
    }

    private void initMsearch(java.lang.String st, java.lang.String mx) {
        // search UPnP devices
        SSDPRequest request = new SSDPRequest();

        request.setStatusLine(SSDP.STATUS_LINE_MSEARCCH);
        // If any setParam throws, the trace is printed and the message is still sent with the
        // headers set up to that point.
        try {
            request.setParam(SSDP.HEADER_HOST, SSDP.MULTICAST_GROUP + ":" + SSDP.PORT);
            request.setParam(SSDP.HEADER_ST, st);
            request.setParam(SSDP.HEADER_MX, mx);
            request.setParam(SSDP.HEADER_MAN, SSDP.HEADER_VALUE_MAN_SSDPDISCOVER);
        }
        catch (SSDPException e) {
            e.printStackTrace();
        }
        final java.lang.String data = request.getData();
        Logger.debug(TAG, data);
        mSocket.msend(SSDP.MULTICAST_GROUP, SSDP.PORT, data); // multicast
    }

    // No-op callback used when no callback is given
    private class DummySSDPDeviceUpdateCallback implements ISSDPDeviceUpdateCallback {

        public void alive(java.lang.String uuid, java.lang.String nt, java.lang.String location, int maxage, java.lang.String server) {
        }
        public void update(java.lang.String uuid, java.lang.String nt, java.lang.String location, int maxage, java.lang.String server) {
        }
        public void depart(java.lang.String uuid, java.lang.String nt) {
        }
    }

    // Handles NOTIFY messages from devices and invokes the device update callback
    private class NotifyHandler implements ISSDPRequestHandler {

        /**
         * Dispatches on NTS: alive and update share one parser and differ only in which callback
         * runs, byebye needs only HOST, NT and USN, and any other NTS value is ignored.
         */
        public void handleRequest(SSDPRequest request, java.lang.String fromhost, int fromport) {
            java.lang.String nts = request.getParam(SSDP.HEADER_NTS);

            Logger.debug(TAG, "receive request from " + fromhost + ":" + fromport + " - nts=" + nts);

            if (nts.equals(SSDP.HEADER_VALUE_NTS_SSDP_ALIVE)) { // alive
                doAliveUpdateNotification(true, request);
            } else if (nts.equals(SSDP.HEADER_VALUE_NTS_SSDP_UPDATE)) { // update
                doAliveUpdateNotification(false, request);
            } else if (nts.equals(SSDP.HEADER_VALUE_NTS_SSDP_BYEBYE)) { // byebye
                if (!request.hasParam(SSDP.HEADER_HOST) ||
                    !request.hasParam(SSDP.HEADER_NT) ||
                    !request.hasParam(SSDP.HEADER_USN)) {
                    // return on invalid NOTIFY byebye message
                    return;
                }

                // check USN format uuid::deviceType
                java.lang.String usn = request.getParam(SSDP.HEADER_USN);
                // USN needs a non-empty prefix before '::'; indexOf gives -1 when it is absent and
                // 0 when the prefix is empty, and both are rejected. For
                // 'uuid:abc::upnp:rootdevice' pidx is 8, so uuid is 'uuid:abc' and nt is
                // 'upnp:rootdevice'.
                int pidx = usn.indexOf("::");

                if (pidx <= 0) {
                    return;
                }

                java.lang.String uuid = usn.substring(0, pidx);
                java.lang.String nt = usn.substring(pidx + 2);

                // The USN suffix must equal the NT header exactly, case included, or the message
                // is dropped.
                if (!nt.equals(request.getParam(SSDP.HEADER_NT))) {
                    return;
                }

                mDeviceUpdateCallback.depart(uuid, nt);
            }
        }

        private void doAliveUpdateNotification(boolean alive, SSDPRequest request) {
            // All six headers must be present; a message missing one is dropped without notice.
            if (!request.hasParam(SSDP.HEADER_CACHE_CONTROL) ||
                !request.hasParam(SSDP.HEADER_HOST) ||
                !request.hasParam(SSDP.HEADER_LOCATION) ||
                !request.hasParam(SSDP.HEADER_NT) ||
                !request.hasParam(SSDP.HEADER_USN) ||
                !request.hasParam(SSDP.HEADER_SERVER)) {
                // return on invalid NOTIFY alive message
                return;
            }

            java.lang.String usn = request.getParam(SSDP.HEADER_USN);
            int pidx = usn.indexOf("::");

            if (pidx <= 0) {
                return;
            }

            java.lang.String uuid = usn.substring(0, pidx);
            java.lang.String nt = usn.substring(pidx + 2);

            if (!nt.equals(request.getParam(SSDP.HEADER_NT))) {
                return;
            }

            try {
                java.lang.String cc = request.getParam(SSDP.HEADER_CACHE_CONTROL);
                // Everything after the first '=' is taken as max-age, so 'max-age=1800' gives eidx
                // 7 and maxage 1800. A value such as 'max-age = 1800' or 'max-age=1800, no-cache'
                // makes Integer.valueOf throw, and the catch drops the message silently.
                int eidx = cc.indexOf("=");

                if (eidx <= 0) {
                    return;
                }

                int maxage = (Integer.valueOf(cc.substring(eidx + 1))).intValue();

                // The catch also covers the callback, so an exception thrown by alive or update is
                // swallowed too.
                if (alive) {
                    mDeviceUpdateCallback.alive(uuid, nt, request.getParam(SSDP.HEADER_LOCATION), maxage, request.getParam(SSDP.HEADER_SERVER));
                } else {
                    mDeviceUpdateCallback.update(uuid, nt, request.getParam(SSDP.HEADER_LOCATION), maxage, request.getParam(SSDP.HEADER_SERVER));
                }
            } catch (Throwable e) {
            }
        }

    }

    // Handles M-SEARCH responses and reports the devices as alive
    private class SearchResponseHandler implements ISSDPRequestHandler {

        /**
         * Search responses need EXT and ST in place of HOST and NT; the USN suffix must equal ST,
         * and a valid response always goes to alive, never update.
         */
        public void handleRequest(SSDPRequest request, java.lang.String fromhost, int fromport) {
            if(!request.hasParam(SSDP.HEADER_CACHE_CONTROL) ||
                !request.hasParam(SSDP.HEADER_EXT) ||
                !request.hasParam(SSDP.HEADER_LOCATION) ||
                !request.hasParam(SSDP.HEADER_ST) ||
                !request.hasParam(SSDP.HEADER_USN) ||
                !request.hasParam(SSDP.HEADER_SERVER)
                ) {
                // return on invalid MSearch response message
                return;
            }

            java.lang.String usn = request.getParam(SSDP.HEADER_USN);
            int pidx = usn.indexOf("::");

            if (pidx <= 0) {
                return;
            }
            java.lang.String uuid = usn.substring(0, pidx);
            java.lang.String st = usn.substring(pidx + 2);

            if (!st.equals(request.getParam(SSDP.HEADER_ST))) {
                return;
            }

            // max-age is parsed as in the NOTIFY handler, and a malformed value drops the
            // response.
            try {
                java.lang.String cc = request.getParam(SSDP.HEADER_CACHE_CONTROL);
                int eidx = cc.indexOf("=");

                if (eidx <= 0) {
                    return;
                }

                int maxage = (Integer.valueOf(cc.substring(eidx + 1))).intValue();

                mDeviceUpdateCallback.alive(uuid, st, request.getParam(SSDP.HEADER_LOCATION), maxage, request.getParam(SSDP.HEADER_SERVER));

            } catch (Throwable e) {
            }
        }
    }

    // Sends a ContentDirectory M-SEARCH and returns the first response, or null on error or timeout
    public static java.lang.String getMsearchResult() {
        java.lang.String searchResult = null;

        // search UPnP devices
        DatagramSocket udpSk = null;
        try
        {

            // A fresh socket on a system-chosen port, separate from any SSDPMUSocket; search
            // replies come back to this port.
            udpSk = new DatagramSocket();

            // senddata
            java.lang.String msearch = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "ST:urn:schemas-upnp-org:service:ContentDirectory:1\r\n" +
                    "MAN:\"ssdp:discover\"\r\n" +
                    "MX:3\r\n" +
                    "\r\n";

            byte sendBuf[] = msearch.getBytes();
            // Replies longer than 1024 bytes are cut to this size.
            byte recvBuf[] = new byte[1024];
            InetAddress inetAddr = InetAddress.getByName(SSDP.MULTICAST_GROUP);

            DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, inetAddr, SSDP.PORT);

            // The address and port set here are replaced by the sender's when a datagram arrives.
            DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length, inetAddr, SSDP.PORT);

            udpSk.send(sendPacket);

            int seconds = 3;

            // Only the first reply within 3 seconds is read; a timeout raises
            // SocketTimeoutException, which is an IOException, so the method returns null.
            udpSk.setSoTimeout(seconds * 1000);
            udpSk.receive(recvPacket);

            // Decoded with the platform default charset over only the received length.
            searchResult = new java.lang.String(recvBuf, 0, recvPacket.getLength());

        }
        catch (SocketException ex)
        {
            ex.printStackTrace();

            return null;
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();

            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();

            return null;
        }
        finally
        {
            // Runs on every path, including the early returns in the catch blocks.
            if (udpSk != null)
            {
                udpSk.close();
            }
        }

        return searchResult;
    }
}
