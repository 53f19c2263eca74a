/*
 * Tests single rules with no PlayerStandIn: description documents served by a local HttpServer and
 * fed to UPnPServiceHelper.alive, SSDP reply parsing into JSON, the accepted edition names, the
 * byte layout of UDP input packets caught on a plain DatagramSocket, and how the two gesture
 * detectors end a two-finger gesture. Each test builds only what its rule needs, such as a set-up
 * MainActivity for the helper.
 */
package com.torletro.remotecontrol_free;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.torletro.remotecontrol_free.RemoteHarness.event;

import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;
import com.torletro.spark.upnp.ssdp.SSDPRequest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules beneath the remote-control jobs: description parsing, API choice, editions, input packets. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {

    /**
     * Builds a minimal UPnP device description with the given friendly name and service list.
     */
    private static String description(String name, String service) {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>\n<friendlyName>" + name
                + "</friendlyName>\n<serviceList>" + service + "</serviceList></device></root>\n";
    }

    /**
     * Every service has control port 9001, so the expected control URLs use 9001 and not the
     * description server's port.
     */
    private static String service(String type, String url) {
        return "<service><serviceType>urn:schemas-torletro-com:service:" + type + ":1</serviceType><controlURL>" + url
                + "</controlURL><controlPort>9001</controlPort></service>\n";
    }

    @Test
    public void descriptionGivesNameControlUrlAndApiVersion() throws Exception {
        Map<String, String> docs = Map.of(
                "/two.xml", description("Two", service("Other", "/x/") + service("RemoteControl", "/agent/")),
                "/one.xml", description("One", service("RemoteControl", "/control/")),
                "/none.xml", description("None", service("Other", "/agent/")),
                "/empty.xml", description("", service("RemoteControl", "/agent/")));
        // Port 0 lets the system choose a free port; the handler serves each known path as
        // text/xml.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = docs.get(ex.getRequestURI().getPath()).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            UPnPServiceHelper helper = new UPnPServiceHelper(Robolectric.buildActivity(MainActivity.class).setup().get());
            // Each USN embeds its path, so each device gets its own key. The assertions follow
            // alive at once, so they rely on alive having fetched and parsed the description
            // before it returns.
            for (String path : docs.keySet())
                helper.alive("{\"location\":\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\",\"usn\":\"uuid:"
                        + path + "::x\"}");
            UPnPDeviceInfo two = (UPnPDeviceInfo) helper.getDeviceList().get("uuid:/two.xml::x");
            assertEquals("Two", two.mDeviceName);
            // The control URL joins the location's host, the service's controlPort and its
            // controlURL. RemoteControl at /agent/ gives API version 2, even when another service
            // is listed first.
            assertEquals("http://127.0.0.1:9001/agent/", two.mControlUrl);
            assertEquals(2, two.mAPIVersion);
            UPnPDeviceInfo one = (UPnPDeviceInfo) helper.getDeviceList().get("uuid:/one.xml::x");
            assertEquals("http://127.0.0.1:9001/control/", one.mControlUrl);
            assertEquals(1, one.mAPIVersion);
            UPnPDeviceInfo none = (UPnPDeviceInfo) helper.getDeviceList().get("uuid:/none.xml::x");
            // Without a RemoteControl service the control URL is empty and the version is 1, yet
            // the device is still listed.
            assertEquals("", none.mControlUrl);
            assertEquals(1, none.mAPIVersion);
            // An empty friendly name keeps the device out of the list.
            assertFalse(helper.getDeviceList().containsKey("uuid:/empty.xml::x"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ssdpHeaderValuesWithQuotesReachTheJsonWhole() throws Exception {
        SSDPRequest reply = new SSDPRequest("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:9001/desc.xml\r\n"
                + "SERVER: Windows/10.0 UPnP/1.0 \"PC Player\"/16\r\nUSN: uuid:1::x\r\n\r\n");
        // Parsing the produced text with JSONObject shows it is valid JSON, and the quoted header
        // value must come back unaltered.
        JSONObject json = new JSONObject(new SSDPClient().new PacketToJSON().toJSON(reply));
        assertEquals("Windows/10.0 UPnP/1.0 \"PC Player\"/16", json.getString("server"));
        assertEquals("uuid:1::x", json.getString("usn"));
    }

    @Test
    public void theFreeAppAcceptsOnlyUltraAndTrialEditions() {
        UPnPServiceHelper helper = Robolectric.buildActivity(MainActivity.class).setup().get().getUPnPServiceHelper();
        assertTrue(helper.isAcceptedVersion("ULTRA"));
        assertTrue(helper.isAcceptedVersion("TRIAL"));
        // The match is case sensitive, so lowercase "ultra" is refused.
        for (String edition : new String[] {"PRO", "STANDARD", "OEM", "OEM_STANDARD", "CORPORATE", "EXPRESS", "Others", "ultra"})
            assertFalse(edition, helper.isAcceptedVersion(edition));
    }

    @Test
    public void inputPacketsAreLittleEndianWithAnXorCheck() throws Exception {
        try (DatagramSocket player = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // A ten-second receive timeout makes a missing packet fail the test instead of
            // blocking it.
            player.setSoTimeout(10000);
            UDPRemoteCommandSender sender = new UDPRemoteCommandSender();
            sender.setAddress("127.0.0.1", String.valueOf(player.getLocalPort()));
            sender.sendRemoteCommandV2(0x4B4D, 32, 0, RemoteInputConstant.INPUT_MOUSE, 7, -3, 0, RemoteInputConstant.MOUSEEVENTF_MOVE, 0);
            // Each datagram is compared whole as hex, so field order, field widths and the final
            // check value must all match.
            assertEquals("4b4d2000" + "00000000" + "00000000" + "07000000" + "fdffffff" + "00000000" + "01000000" + "00000000"
                    + "b0b2dfff", receive(player));
            sender.sendRemoteCommandV2(0x4B4D, 32, 0, RemoteInputConstant.INPUT_MOUSE, 0, 0, -120, RemoteInputConstant.MOUSEEVENTF_WHEEL, 0);
            assertEquals("4b4d2000" + "00000000" + "00000000" + "00000000" + "00000000" + "88ffffff" + "00080000" + "00000000"
                    + "c3badfff", receive(player));
        }
    }

    /** One finger drags the cursor 200 px, a second lands 100 px beside it and lifts unmoved, then the first lifts unmoved. */
    @Test
    public void aTwoFingerGestureStartsWhereTheFingersAreAndItsLastFingerIsNoTap() {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The gesture must start from the finger positions at the second down, (300, 100) and
        // (400, 100). These never move, so its end must report scale 1.0 and degree 0.0.
        MotionEvent[] events = {event(MotionEvent.ACTION_DOWN, 100, 100), event(MotionEvent.ACTION_MOVE, 300, 100),
                event(MotionEvent.ACTION_POINTER_DOWN | second, 300, 100, 400, 100),
                event(MotionEvent.ACTION_POINTER_UP | second, 300, 100, 400, 100), event(MotionEvent.ACTION_UP, 300, 100)};
        List<String> seen = new ArrayList<>();
        IGestureCallback record = new IGestureCallback() {
            public void detectMove(float x, float y) {}
            public void detectZoom(int mode, float scale) {}
            public void detectRotate(int mode, float degree) {}
            public void detectGesture(int mode, float scale, float degree) {
                if (mode == GestureDetector.GESTURE_END)
                    seen.add("end scale " + scale + " degree " + degree);
            }
            // Any detectFingerDown call would add a "tap" entry, and the expected lists rule that
            // out.
            public void detectFingerDown(float x, float y) { seen.add("tap"); }
            public void detectFingerUp(float x, float y) {}
            public void fingerTrace(float fromX, float fromY, float toX, float toY) {}
        };
        GestureDetector detector = new GestureDetector(record);
        for (MotionEvent e : events)
            detector.updateMotion(e);
        assertEquals(List.of("end scale 1.0 degree 0.0"), seen);
        seen.clear();
        GestureDetectorUserDefine userDefine = new GestureDetectorUserDefine(record);
        // The user-defined detector gets only the first four events, ending at the second finger's
        // lift, and must already have reported the end exactly once.
        for (int i = 0; i < 4; i++)
            userDefine.updateMotion(events[i]);
        assertEquals(List.of("end scale 1.0 degree 0.0"), seen);
    }

    private static String receive(DatagramSocket socket) throws Exception {
        // A 64-byte buffer holds these packets, and formatHex covers only the bytes received.
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        socket.receive(p);
        return HexFormat.of().formatHex(p.getData(), 0, p.getLength());
    }
}
