/*
 * Checks SSDP and UPnP discovery with RecordingSocket, an SSDPMUSocket whose sends are queued
 * instead of sent and whose registered handlers are fed messages directly. One test has an
 * SSDPDevice announce itself to an SSDPControlPoint and repeat within its max-age; another serves
 * two descriptions from a local HttpServer and checks that a UPnPControlPoint reports arrival and
 * update with the fetched names and control URLs, and that the UPnPDeviceList thread ends after
 * stop; the last checks that UPnPDeviceList retires a short-lived device while holding a
 * long-lived one. Sockets and the description server are closed after each test.
 */
package com.torletro.spark.upnp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.torletro.spark.upnp.ssdp.ISSDPDeviceUpdateCallback;
import com.torletro.spark.upnp.ssdp.ISSDPRequestHandler;
import com.torletro.spark.upnp.ssdp.SSDPControlPoint;
import com.torletro.spark.upnp.ssdp.SSDPDevice;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.upnp.ssdp.SSDPRequest;

/** SSDP announcements of a device, and a control point that follows devices by their descriptions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UPnPDiscoveryTest {
    /**
     * Service type used both in the descriptions and in the NOTIFY messages.
     */
    private static final String SERVICE = "urn:schemas-upnp-org:service:Demo:1";
    /**
     * Every RecordingSocket adds itself here so close() can release it after the test.
     */
    private final List<SSDPMUSocket> sockets = new ArrayList<>();
    private HttpServer descriptions;

    /** An SSDP socket on 192.168.1.5 that keeps what is sent and hands given messages to its handlers. */
    private class RecordingSocket extends SSDPMUSocket {
        /**
         * Messages given to msend, in order; tests take them with poll and a timeout.
         */
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        /**
         * Send times in nanoseconds, guarded by the socket's monitor, which msend holds.
         */
        final List<Long> sentAt = new ArrayList<>();
        final Map<String, ISSDPRequestHandler> handlers = new HashMap<>();

        RecordingSocket() {
            super("127.0.0.1", 0, "239.255.255.250", null);
            sockets.add(this);
        }

        @Override
        public String getLocalAddress() {
            return "192.168.1.5";
        }

        @Override
        public void addSSDPRequestHandler(String statusLine, ISSDPRequestHandler callback) {
            // A second handler for the same status line replaces the first.
            handlers.put(statusLine, callback);
        }

        @Override
        public synchronized boolean msend(String group, int port, String data) {
            sentAt.add(System.nanoTime());
            return sent.add(data);
        }

        void deliver(String data) throws Exception {
            SSDPRequest request = new SSDPRequest(data);
            handlers.get(request.getStatusLine()).handleRequest(request, "127.0.0.1", 1900);
        }
    }

    @After
    public void close() {
        for (SSDPMUSocket socket : sockets)
            socket.close();
        if (descriptions != null)
            descriptions.stop(0);
    }

    @Test
    public void aliveAnnouncementsReachAControlPointAndRepeatWithinTheirMaxAge() throws Exception {
        RecordingSocket device = new RecordingSocket();
        // Max-age 2 s, which sets the deadline for the repeat checked below.
        SSDPDevice ssdp = new SSDPDevice(device, "uuid:dev-1", "http://abc/upnp/desc.xml", 2, "Android/2.2 UPnP/1.0 sparkdevice/1.0");
        RecordingSocket listener = new RecordingSocket();
        BlockingQueue<String> alive = new LinkedBlockingQueue<>();
        new SSDPControlPoint(listener, "upnp:rootdevice", "3", new ISSDPDeviceUpdateCallback() {
            public void alive(String uuid, String nt, String location, int maxage, String server) {
                alive.add(uuid + " " + nt + " " + location + " " + maxage + " " + server);
            }
            public void update(String uuid, String nt, String location, int maxage, String server) {
            }
            public void depart(String uuid, String nt) {
            }
        });
        ssdp.start();
        try {
            // Waits up to 5 s for the first announcement and feeds it to the control point's
            // socket.
            listener.deliver(device.sent.poll(5, SECONDS));
            // poll without a timeout, so the alive callback must already have run during deliver.
            assertEquals("uuid:dev-1 upnp:rootdevice http://192.168.1.5/upnp/desc.xml 2 Android/2.2 UPnP/1.0 sparkdevice/1.0", alive.poll());
            // The next alive comes before control points drop the device after its max-age of 2 s.
            assertTrue(device.sent.poll(5, SECONDS).contains("ssdp:alive"));
            long gap;
            // Locks the socket as msend does before reading both times; dividing nanoseconds by
            // 1,000,000 gives milliseconds.
            synchronized (device) {
                gap = (device.sentAt.get(1) - device.sentAt.get(0)) / 1000000;
            }
            assertTrue("next alive after " + gap + " ms", gap < 2000);
        } finally {
            ssdp.stop();
        }
    }

    private static String description(String udn, String name, String controlUrl) {
        // A minimal description with one service of type SERVICE; controlUrl is relative, and the
        // control point reports it resolved against the description location.
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><friendlyName>" + name
                + "</friendlyName><UDN>" + udn + "</UDN><serviceList><service><serviceType>" + SERVICE
                + "</serviceType><serviceId>urn:upnp-org:serviceId:Demo</serviceId><controlURL>" + controlUrl
                + "</controlURL></service></serviceList></device></root>";
    }

    private static String notify(String nts, String location) {
        // The USN is fixed to uuid:pc-1, so each NOTIFY built here refers to the same device; nts
        // picks ssdp:alive or ssdp:update.
        return "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location
                + "\r\nNT: " + SERVICE + "\r\nNTS: " + nts + "\r\nSERVER: Demo/1.0 UPnP/1.0\r\nUSN: uuid:pc-1::" + SERVICE + "\r\n\r\n";
    }

    /**
     * Collects threads whose current stack contains UPnPDeviceList.run, to see whether device-list
     * threads have ended.
     */
    private static List<Thread> retiringThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : entry.getValue())
                if (frame.getClassName().equals(UPnPDeviceList.class.getName()) && frame.getMethodName().equals("run"))
                    threads.add(entry.getKey());
        return threads;
    }

    @Test
    public void controlPointReportsTheServiceOfTheLatestDescriptionAndStops() throws Exception {
        descriptions = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final Map<String, String> pages = new HashMap<>();
        pages.put("/desc1.xml", description("uuid:pc-1", "Living room", "/control"));
        pages.put("/desc2.xml", description("uuid:pc-1", "Study", "/control/v2"));
        // Serves the page for the requested path; a path not in pages makes get return null and
        // the exchange fails.
        descriptions.createContext("/", exchange -> {
            byte[] page = pages.get(exchange.getRequestURI().getPath()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        descriptions.start();
        String base = "http://127.0.0.1:" + descriptions.getAddress().getPort();

        // Snapshot taken before the control point starts, so such threads left over from other
        // tests are not counted.
        List<Thread> before = retiringThreads();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        RecordingSocket socket = new RecordingSocket();
        UPnPControlPoint controlPoint = new UPnPControlPoint(socket, SERVICE, 3000, new IUPnPDeviceUpdateCallback() {
            public void arrive(UPnPDeviceUpdateObject o) {
                events.add("arrive " + o.friendlyName + " " + o.controlUrl);
            }
            public void depart(UPnPDeviceUpdateObject o) {
                events.add("depart " + o.friendlyName);
            }
            public void update(UPnPDeviceUpdateObject o) {
                events.add("update " + o.friendlyName + " " + o.controlUrl);
            }
        });
        socket.deliver(notify("ssdp:alive", base + "/desc1.xml"));
        // The alive makes the control point fetch desc1.xml and report the device with "/control"
        // resolved against base; poll without timeout means this has happened before deliver
        // returns.
        assertEquals("arrive Living room " + base + "/control", events.poll());
        socket.deliver(notify("ssdp:update", base + "/desc2.xml"));
        // An ssdp:update with a new location reports the name and control URL of the new
        // description.
        assertEquals("update Study " + base + "/control/v2", events.poll());

        controlPoint.stop();
        long end = System.currentTimeMillis() + 5000;
        List<Thread> left = retiringThreads();
        // Waits up to 5 s until each remaining device-list thread is one that ran before the test.
        while (!before.containsAll(left) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            left = retiringThreads();
        }
        assertTrue("device list thread still runs", before.containsAll(left));
    }

    @Test
    public void deviceListRetiresADeviceAddedWhileItWaitsForALaterOne() throws Exception {
        BlockingQueue<String> departed = new LinkedBlockingQueue<>();
        // The callback records the uuid of each departing device.
        UPnPDeviceList list = new UPnPDeviceList(o -> departed.add(o.uuid));
        list.start();
        try {
            // Max-age 60 s; the 300 ms pause makes sure the list already holds this device when
            // the short one arrives.
            list.add(new UPnPDeviceObject("uuid:long", new ByteArrayInputStream(description("uuid:long", "Long", "/c").getBytes(UTF_8)), 60));
            Thread.sleep(300);
            list.add(new UPnPDeviceObject("uuid:short", new ByteArrayInputStream(description("uuid:short", "Short", "/c").getBytes(UTF_8)), 1));
            // The 1 s device must depart within 6 s, long before the 60 s one expires, so the list
            // cannot be waiting out the long device alone.
            assertEquals("uuid:short", departed.poll(6, SECONDS));
        } finally {
            list.stop();
        }
    }
}
