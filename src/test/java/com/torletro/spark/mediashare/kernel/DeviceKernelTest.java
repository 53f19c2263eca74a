/*
 * Drives a running DeviceKernel through KernelHarness over loopback sockets and checks the HTTP
 * answers of its UPnP endpoints: the device description, device info, heart beat and the error
 * replies. Further cases check request parsing, POST bodies (with a separate CLHttpServer echo
 * handler), the default HTTPS port from HttpUtils, the location after restarting a kernel built
 * without a context, and that stopping frees the port. Each test gets a fresh harness from
 * start(), and stop() shuts it down unless the test has already done so and set the field to null.
 */
package com.torletro.spark.mediashare.kernel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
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

import com.torletro.http.server.CLHttpServer;
import com.torletro.http.server.HttpUtils;
import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.http.directory.PermissionCheckingProxy;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceKernelTest {
    private KernelHarness server;

    @Before
    public void start() throws Exception {
        // "Test Phone" and the UDN given here must reappear verbatim in the description checked
        // below.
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
        // URLBase carries the port the harness parsed from the kernel's location, so the
        // description has to name the loopback address and the port actually bound.
        assertTrue(xml, xml.contains("<URLBase>http://127.0.0.1:" + server.port + "</URLBase>"));
        assertTrue(xml, xml.contains("<controlURL>/directoryService/</controlURL>"));
        assertTrue(xml, xml.contains("<SCPDURL>/directoryService/scpd.xml</SCPDURL>"));
    }

    @Test
    public void deviceInfoAndHeartBeat() throws Exception {
        KernelHarness.Answer info = server.get("/upnp/get_device_info");
        assertEquals(200, info.status);
        assertEquals("application/json", info.headers.get("Content-Type"));
        // The JSON is compared as an exact string, so the spacing after each colon and the key
        // order os, model, vendor are part of what is checked.
        assertEquals("{\"os\": \"Android\", \"model\": \"" + Build.MODEL + "\", \"vendor\": \"" + Build.MANUFACTURER + "\"}", info.text());
        KernelHarness.Answer beat = server.get("/upnp/heart_beat");
        assertEquals(200, beat.status);
        // heart_beat answers 200 with an empty body.
        assertEquals(0, beat.body.length);
    }

    @Test
    public void unknownCommandsAnswerBadRequest() throws Exception {
        KernelHarness.Answer command = server.get("/upnp/no_such_command");
        // Two different 400 texts: a known /upnp/ prefix with an unknown command, and a path
        // prefix that no handler claims.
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
        // A successful answer repeats the client's HTTP/1.0 version in its status line, and the
        // EXT header is present with an empty value after trimming.
        assertEquals("HTTP/1.0 200 OK", answer.statusLine);
        assertEquals("", answer.headers.get("EXT"));
        KernelHarness.Answer error = server.send("GET /nothing HTTP/1.0\r\n\r\n");
        // An error answer says HTTP/1.1 even when the request said HTTP/1.0.
        assertEquals("HTTP/1.1 400 Bad Request", error.statusLine);
    }

    @Test
    public void postBodiesAreReadToTheirContentLength() throws Exception {
        // A body that fills the read buffer exactly, and an empty one, are answered at once.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 2048; i++)
            body.append('x');
        // 2048 x's, then an empty body; both have to be answered with 200 and not leave the server
        // waiting for more bytes.
        for (String content : new String[] { body.toString(), "" }) {
            KernelHarness.Answer answer = server.send("POST /upnp/desc.xml HTTP/1.1\r\nContent-Length: " + content.length() + "\r\n\r\n" + content);
            assertEquals(200, answer.status);
        }
        // A body that arrives in two pieces is read whole.
        int port;
        // Binds port 0 to learn a free port, then closes that socket so CLHttpServer can bind the
        // same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The factory ignores its argument and returns a handler that writes the request's text
        // body back; returning true reports the request as handled, and the IOException is
        // rethrown unchecked because the lambda cannot declare it.
        CLHttpServer echo = new CLHttpServer(port, request -> (req, res) -> {
            try {
                res.getSendContentStream().write(req.getTextInputString().getBytes(UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        });
        echo.start();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write("POST /echo HTTP/1.1\r\nContent-Length: 10\r\n\r\nhello".getBytes(UTF_8));
            out.flush();
            // The pause lets "hello" arrive on its own, so the server holds five of the ten
            // announced bytes and must keep reading for " body".
            Thread.sleep(300);
            out.write(" body".getBytes(UTF_8));
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // Reads until end of stream, which relies on the server closing the connection after
            // its answer.
            for (int b; (b = in.read()) >= 0; )
                all.write(b);
            String answer = all.toString("UTF-8");
            // Everything after the first blank line is the body; "hello" plus " body" are the ten
            // bytes announced.
            assertEquals("hello body", answer.substring(answer.indexOf("\r\n\r\n") + 4));
        } finally {
            echo.stop();
        }
    }

    @Test
    public void httpsUrlsDefaultToPort443() {
        // getHostAddress returns host and port as strings; an https URL without a port gives
        // "443".
        assertArrayEquals(new String[] { "example.com", "443" }, HttpUtils.getHostAddress("https://example.com/desc.xml"));
    }

    @Test
    public void aKernelWithoutContextAsksForAnyFreePortAgainOnRestart() throws Exception {
        // Built without an Android context, unlike the kernel in the harness.
        DeviceKernel kernel = new DeviceKernel(CLDirectoryLibrary.getGlobalCLDirectoryLibrary(), new AccessManager(true, ""),
                new PermissionCheckingProxy());
        kernel.startUpnpService("urn:uuid:5678-ef01", "Other Phone");
        String first = kernel.getLocation();
        kernel.stopUpnpService();
        kernel.startUpnpService("urn:uuid:5678-ef01", "Other Phone");
        try {
            // After a stop and a second start the location, port included, must equal the first
            // one.
            assertEquals(first, kernel.getLocation());
        } finally {
            kernel.stopUpnpService();
        }
    }

    @Test
    public void stopClosesThePort() throws Exception {
        int port = server.port;
        server.stop();
        server = null;
        // The accept thread lets go of the socket shortly after close() returns.
        for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(50)) {
            // Each pass tries to connect: a connection that still succeeds after the 2 s deadline
            // fails the test, otherwise the loop sleeps 50 ms and tries again, and the first
            // ConnectException ends the test successfully.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                if (System.currentTimeMillis() > end)
                    fail("port still open");
            } catch (java.net.ConnectException expected) {
                return;
            }
        }
    }
}
