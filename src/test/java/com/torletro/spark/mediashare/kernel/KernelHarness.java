/*
 * Starts a DeviceKernel on the shared global directory library with a media-store sub-handler,
 * learns its port from the reported location, and talks raw HTTP to it over loopback. send()
 * writes a request verbatim, reads until the server closes the connection and splits the answer
 * into status line, headers and body; get() builds a GET request and hands it to send(). The
 * constructor must have finished before get or send, since both connect to the parsed port.
 */
package com.torletro.spark.mediashare.kernel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import android.content.Context;

import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;
import com.torletro.spark.http.directory.PermissionCheckingProxy;

/** Starts a DeviceKernel as DeviceKernelPlugin builds it, and speaks raw HTTP to it. */
public class KernelHarness {
    public final DeviceKernel kernel;
    public final int port;

    public KernelHarness(Context context, AccessManager access, PermissionCheckingProxy proxy, String udn, String name) throws Exception {
        // Initializes the process-wide library first; the instance fetched next is the one the
        // kernel serves and the one tests reconfigure through getGlobalCLDirectoryLibrary().
        CLDirectoryLibrary.initGlobalCLDirectoryLibrary(context, false);
        CLDirectoryLibrary cldl = CLDirectoryLibrary.getGlobalCLDirectoryLibrary();
        cldl.addSubHandler(new CLDLMediaStoreHandler(context, "id_medialibrary", "Media Library", true, true, true));
        // The fourth constructor argument is passed as null.
        kernel = new DeviceKernel(context, cldl, access, null, proxy);
        kernel.startUpnpService(udn, name);
        String location = kernel.getLocation();
        port = Integer.parseInt(location.replaceAll("^http://[^:]*:(\\d+)/.*$", "$1"));
    }

    public void stop() throws Exception {
        kernel.stopUpnpService();
    }

    /** One answer: status code, header fields (any case) and the raw body. */
    public static class Answer {
        public String statusLine;
        public int status;
        /**
         * Case-insensitive keys let tests look up "Content-Type" whatever case the server wrote; a
         * repeated header keeps its last value.
         */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Sends "GET path" with the extra header lines given ("Name: value") and reads to the end. */
    public Answer get(String path, String... headerLines) throws Exception {
        // Always HTTP/1.1 with a Host header; extra lines follow it and a blank line ends the
        // head.
        StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
        for (String line : headerLines)
            request.append(line).append("\r\n");
        return send(request.append("\r\n").toString());
    }

    /** Sends the request text as it is and reads the answer to the end. */
    public Answer send(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 turns each char below 256 into one byte, so the bytes sent match the
            // request text one to one.
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at end of stream; a server that keeps the connection open
            // makes this end with a timeout after 10 s instead.
            for (int n; (n = in.read(buffer)) > 0; )
                all.write(buffer, 0, n);
            byte[] bytes = all.toByteArray();
            // The first CRLFCRLF ends the head; an answer without one gives -1 here and the String
            // constructor below throws.
            int end = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
            String[] head = new String(bytes, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
            Answer answer = new Answer();
            answer.statusLine = head[0];
            // The second space-separated token of the status line, e.g. "HTTP/1.1 206 Partial
            // Content" gives 206.
            answer.status = Integer.parseInt(head[0].split(" ")[1]);
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                // Splits at the first colon so values containing colons stay whole; a head line
                // without a colon throws here.
                answer.headers.put(head[i].substring(0, colon), head[i].substring(colon + 1).trim());
            }
            // Skips the four separator bytes and keeps the body as raw bytes.
            answer.body = java.util.Arrays.copyOfRange(bytes, end + 4, bytes.length);
            return answer;
        }
    }
}
