/*
 * Serves a request as plain strings. An access check runs first, then a POST body is read as text,
 * then a subclass turns the request and body into a reply string. That reply is written with a
 * Content-Length and a content type chosen from the URI prefix or from the reply text. Subclasses
 * supply only getRequestResponseString, and handleRequest returns true on every path that does not
 * throw.
 */
package com.torletro.http.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import com.torletro.http.server.HttpException.HttpStatusException;

public abstract class AbsSimpleStringRequestHandler implements IHttpRequestHandler {
    /**
     * Characters taken per read call; this is not a limit on the body size, which only
     * Content-Length bounds.
     */
    private int READ_BUFFER_LEN = 2048;
    private IHttpAccessControl mAccessControl = null;

    private static class DummyAccessControl implements IHttpAccessControl {
        @Override
        public boolean onRemoteRequestAccessPrivilege(HttpRequest request) throws HttpStatusException {
            return true;
        }
    }
    
    /**
     * A null accessControl is replaced by one that grants every request, so handleRequest always
     * has a check to call.
     */
    public AbsSimpleStringRequestHandler(IHttpAccessControl accessControl) {
        mAccessControl = (null == accessControl ? new DummyAccessControl() : accessControl);
    }

    @Override
    public boolean handleRequest(HttpRequest request, HttpResponse response)
            throws HttpStatusException {
        
        if (null != mAccessControl) {
            if (!mAccessControl.onRemoteRequestAccessPrivilege(request)) {
                throw new HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "BAD REQUEST: ACCESS DENIED");
            }
        }
        
        String reqContentString = "";
        String resContentString = null;
         
        // Only POST bodies are read, and other methods pass an empty string to the subclass.
        // Without a Content-Length header the limit is 0, so the read loop ends at once and the
        // body stays empty.
        if ( request.getMethod().equals(request.HTTP_POST)) {
            try {
                InputStream input = request.getInputStream();
                reqContentString = getInputString(input, request.has(HttpMessage.CONTENT_LENGTH) ? request.GetContentLength() : 0);
            } catch (IOException e) {
                // an unreadable body is treated as empty
            }
        }
        resContentString = getRequestResponseString(request, reqContentString);

        // A null reply writes neither a status line nor headers, so the client gets no response
        // before the socket closes.
        if (null != resContentString) {
            byte[] byteArray = resContentString.getBytes();
            long byteLen = byteArray.length;
            // An empty reply gets no Content-Length header.
            if (byteLen > 0) {
                response.setContentLength(byteLen);
            }

            // The get_device_info prefix decides before the text is inspected, e.g.
            // "/get_device_info?x=1" gives that prefix and a JSON type even if the text looks like
            // XML.
            if (request.getPrefixFromURI().equals("get_device_info")) {
                response.setContentType("application/json");
            }
            else if ( resContentString.indexOf("xml version") >= 0 ) {
                response.setContentType("text/xml");
            } else {
                response.setContentType("text/plain");
            }
            response.add("EXT", "");
            // getSendContentStream writes the status line and headers before returning it, so
            // every header must be set above this call.
            OutputStream outputStream = response.getSendContentStream();
            try {
                outputStream.write(byteArray);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return true;
    }

    /**
     * Appends chunks until the text, re-encoded with the platform charset, is at least
     * contentLength bytes long, or read returns -1 at the end of the stream.
     */
    private String getInputString(InputStream instream, long contentLength) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        char[] buffer = new char[READ_BUFFER_LEN];
        String inputString = "";
        int inputlen = 0;
        // read until the Content-Length bytes are in, however the body is split
        while ( inputlen >= 0 && inputString.getBytes().length < contentLength) {
            inputlen = reader.read(buffer);
            if (inputlen > 0) {
                inputString += String.valueOf(buffer, 0, inputlen);
            }
        }
        
        return inputString;
    }
    
    public abstract String getRequestResponseString(HttpRequest request, String inputString) throws HttpStatusException;
}
