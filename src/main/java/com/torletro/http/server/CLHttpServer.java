/*
 * A small threaded HTTP server. start binds a server socket, trying the given port and then up to
 * four following ones, and runs a daemon accept thread while the started flag holds. Each accepted
 * socket gets an HttpServerSession on its own daemon thread. The session parses one request, asks
 * the registered commanders for a handler, runs it, turns failures into an error response, and
 * closes the socket, so each connection serves one request. Commanders live in a map guarded by a
 * lock shared by addCommander and the sessions, and a callback reports start, stop and a failed
 * bind.
 */
package com.torletro.http.server;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.torletro.http.server.HttpException.HttpStatusException;

public class CLHttpServer implements Runnable {
    private static final String TAG = "CunaHttpServer";

    // to indicate if the server(accept thread) is started.
    private volatile boolean mStarted = false;
    private ServerSocket mServerSocket = null;
    private int mServerPort = 0;

    private static final String DEFAULT_COMMANDER_NAME = "DEFAULT";

    /**
     * Keyed by name, so adding under an existing name replaces that commander; the constructor's
     * commander sits under DEFAULT. HashMap order is unspecified, so when several commanders
     * accept a request, insertion order does not decide which one serves it.
     */
    private HashMap<String, IHttpCommander> mCommanders = new HashMap<String, IHttpCommander>();
    private Object mCommandersLock = new Object();

    public interface ICunaHttpServerCallback {
        // To notify that server is started.
        public void onStart();

        // To notify that server is stopped.
        public void onStop();

        /**
         * start calls this with "Fail" after all five bind attempts fail.
         */
        public void OnMessage(String strMessage);
    }

    private ICunaHttpServerCallback mCallback;

    public class HttpServerSession implements Runnable {
        private Socket mSocket;
        private Thread mThread;
        // The http://IP:Port part of local root URL. e.g.
        // http://192.168.100.100:999
        private String mLocalRootUrl = null;

        public HttpServerSession(Socket socket) {
            mSocket = socket;
            String hostIP = socket.getLocalAddress().toString();
            mLocalRootUrl = "http://" + hostIP.substring(hostIP.indexOf('/') + 1) + ":"
                    + socket.getLocalPort();
            mThread = new Thread(this);
            mThread.setName("HttpServerSession Thread");
            mThread.setDaemon(true);
            mThread.start();
        }

        @Override
        public void run() {
            try {
                // to serve for request
                HttpRequest request = new HttpRequest(HttpServerSession.this);
                HttpResponse response = new HttpResponse(HttpServerSession.this);
                // The status line echoes the protocol version the client sent.
                response.version = request.version;
                // to dispatch request to child handlers
                try {
                    IHttpRequestHandler handler = null;
                    // Find the corresponding handler to handle this request.
                    synchronized (mCommandersLock) {
                        // The first commander that returns a non-null handler wins. The lock is
                        // held while handlers are created, so addCommander waits until the lookup
                        // ends.
                        Iterator<Map.Entry<String, IHttpCommander>> itr = mCommanders.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry<String, IHttpCommander> pairs = itr.next();
                            handler = pairs.getValue().createRequestHandler(request);
                            if (handler != null) {
                                break;
                            }
                        }
                    }
                    if (handler == null) {
                        throw new HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "BAD REQUEST: CANNOT FIND CORRESPONDING HANDLER");
                    }
                    
                    // The handler's boolean result is not used.
                    handler.handleRequest(request, response);
                } catch (HttpStatusException statusEx) {
                    // send http error page
                    SendErrorResponse(statusEx);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SendErrorResponse(new HttpStatusException(CLHttpStatus.HTTP_INTERNAL_SERVER_ERROR, ex.getMessage()));
                }

            } catch (Exception e) {
                // Reached when parsing fails, including a peer that closed without sending a
                // request, or when sending the error page fails; the failure is only logged and
                // the socket is still closed below.
                Log.d(TAG, e.getMessage());
            }

            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Serving one connection done.");
        }

        private void SendErrorResponse(HttpStatusException statusEx) throws HttpStatusException,
                IOException {
            // A fresh response with no headers at all. The message body has no Content-Length, and
            // closing the stream marks its end.
            HttpResponse res = new HttpResponse(HttpServerSession.this);
            res.version = "HTTP/1.1";
            res.status = statusEx.status;
            // send out the data
            OutputStream outputStream = res.getSendContentStream();
            String message = statusEx.getMessage();
            if (message != null) {
                PrintWriter pw = new PrintWriter(outputStream);
                pw.write(message);
                pw.flush();
                pw.close();
            }
            outputStream.close();
        }

        public InputStream getInputStream() throws IOException {
            return mSocket.getInputStream();
        }

        public OutputStream GetOutputStream() throws IOException {
            return mSocket.getOutputStream();
        }

        public String getLocalRootUrl() {
            return mLocalRootUrl;
        }
    }

    public CLHttpServer(int port, IHttpCommander commander) throws IOException {
        this(port, commander, null);
    }
    
    public CLHttpServer(int port, IHttpCommander commander, ICunaHttpServerCallback callback) throws IOException {
        mServerPort = port;

        if (callback == null) {
            mCallback = new DummyCallback();
        } else {
            mCallback = callback;
        }

        synchronized (mCommandersLock) {
            mCommanders.put(DEFAULT_COMMANDER_NAME, commander);
        }

    }
    
    public void addCommander(String commanderName, IHttpCommander commander) {
        synchronized (mCommandersLock) {
            mCommanders.put(commanderName, commander);
        }
    }

    /**
     * Each bind failure increments mServerPort, so getPort then reports the bound port, or the
     * starting port plus five if every attempt failed. Bind failures are caught here and reported
     * through OnMessage rather than thrown.
     */
    public void start() throws IOException {
        // to start an accepting thread, trying up to 5 successive ports.
        for (int i = 0; i < 5; i++) {
            try {
                mServerSocket = new ServerSocket(mServerPort);
                mStarted = true;
                Thread thread = new Thread(this);
                thread.setName("CunaHttpServer thread");
                thread.setDaemon(true);

                // to start the accepting thread
                thread.start();
                mCallback.onStart();
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                mServerPort++;
            }
        }
        mCallback.OnMessage("Fail");
    }

    /**
     * Clearing the flag before closing the socket makes the blocked accept throw, and the loop
     * then exits instead of retrying. onStop runs even if start never bound a socket.
     */
    public void stop() throws IOException {
        if (mStarted) {
            mStarted = false;
        }
        if (mServerSocket != null) {
            mServerSocket.close();
        }
        mCallback.onStop();
    }

    @Override
    public void run() {
        // An accept error while the flag is set is logged and the loop accepts again.
        while (mStarted) {
            try {
                Log.d(TAG, "ready for accept socket");
                Socket socket = mServerSocket.accept();
                Log.d(TAG, "accept a connection");
                // the session serves the connection on its own thread
                new HttpServerSession(socket);
                Log.d(TAG, "already taken by session handler to serve");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public int getPort() {
        return mServerPort;
    }

    /**
     * Used when no callback is given, so the mCallback calls never see null.
     */
    private class DummyCallback implements ICunaHttpServerCallback {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void OnMessage(String strMessage) {
        }
    }
}
