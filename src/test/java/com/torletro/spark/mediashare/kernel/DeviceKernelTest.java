package com.torletro.spark.mediashare.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.os.Build;

import com.torletro.spark.access.AccessManager;
import com.torletro.spark.http.directory.PermissionCheckingProxy;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceKernelTest {
    private KernelHarness server;

    @Before
    public void start() throws Exception {
        server = new KernelHarness(RuntimeEnvironment.getApplication(), new AccessManager(true, ""),
                new PermissionCheckingProxy(), "urn:uuid:1234-abcd", "Test Phone");
    }

    @After
    public void stop() throws Exception {
        if (server != null)
            server.stop();
    }

    @Test
    public void descriptionNamesTheDeviceAndItsDirectoryService() throws Exception {
        KernelHarness.Answer answer = server.get("/upnp/desc.xml");
        assertEquals(200, answer.status);
        assertEquals("text/xml", answer.headers.get("Content-Type"));
        String xml = answer.text();
        assertTrue(xml, xml.contains("<friendlyName>Test Phone</friendlyName>"));
        assertTrue(xml, xml.contains("<UDN>urn:uuid:1234-abcd</UDN>"));
        assertTrue(xml, xml.contains("<URLBase>http://127.0.0.1:" + server.port + "</URLBase>"));
        assertTrue(xml, xml.contains("<controlURL>/directoryService/</controlURL>"));
        assertTrue(xml, xml.contains("<SCPDURL>/directoryService/scpd.xml</SCPDURL>"));
    }

    @Test
    public void deviceInfoAndHeartBeat() throws Exception {
        KernelHarness.Answer info = server.get("/upnp/get_device_info");
        assertEquals(200, info.status);
        assertEquals("application/json", info.headers.get("Content-Type"));
        assertEquals("{\"os\": \"Android\", \"model\": \"" + Build.MODEL + "\", \"vendor\": \"" + Build.MANUFACTURER + "\"}", info.text());
        KernelHarness.Answer beat = server.get("/upnp/heart_beat");
        assertEquals(200, beat.status);
        assertEquals(0, beat.body.length);
    }

    @Test
    public void unknownCommandsAnswerBadRequest() throws Exception {
        KernelHarness.Answer command = server.get("/upnp/no_such_command");
        assertEquals(400, command.status);
        assertEquals("BAD REQUEST: command not recognized", command.text());
        KernelHarness.Answer handler = server.get("/elsewhere/desc.xml");
        assertEquals(400, handler.status);
        assertEquals("BAD REQUEST: CANNOT FIND CORRESPONDING HANDLER", handler.text());
    }

    @Test
    public void requestLineHeadersAndQueryAreParsedAndTheVersionEchoed() throws Exception {
        // Extra spaces in the request line, a folded header line, a query after the command.
        KernelHarness.Answer answer = server.send("GET   /upnp/heart_beat?a=%41&b HTTP/1.0\r\nX-One: 1\r\n  folded\r\n\r\n");
        assertEquals("HTTP/1.0 200 OK", answer.statusLine);
        assertEquals("", answer.headers.get("EXT"));
        KernelHarness.Answer error = server.send("GET /nothing HTTP/1.0\r\n\r\n");
        assertEquals("HTTP/1.1 400 Bad Request", error.statusLine);
    }

    @Test
    public void stopClosesThePort() throws Exception {
        int port = server.port;
        server.stop();
        server = null;
        // The accept thread lets go of the socket shortly after close() returns.
        for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                if (System.currentTimeMillis() > end)
                    fail("port still open");
            } catch (java.net.ConnectException expected) {
                return;
            }
        }
    }
}
