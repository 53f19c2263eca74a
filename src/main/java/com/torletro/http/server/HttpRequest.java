/*
 * Parses one request from the session's socket stream on construction. It reads the request line,
 * then the header fields, then decodes the query after '?' into a parameter map separate from the
 * headers. The body stays unread on the stream, so a handler reads it once through getInputStream
 * or getTextInputString. The prefix helpers split off the first path segment for routing, and
 * getPrefixFromUriAndRemove shortens the stored URI for later calls.
 */
package com.torletro.http.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import com.torletro.http.server.CLHttpServer.HttpServerSession;
import com.torletro.http.server.HttpException.HttpMessageException;
import com.torletro.http.server.HttpException.HttpNoMessageException;
import com.torletro.http.server.HttpException.HttpStatusException;

public class HttpRequest extends HttpMessage {
    private String mMethod;
    private String mUri;
    private InputStream mInputStream;

    /**
     * Query parameters only; headers live in the inherited map, so getParam never sees header
     * fields.
     */
    private HttpProperties mProperties;

    // GET Method
    public final String HTTP_GET = "GET"; 
    // PUT Method
    public final String HTTP_PUT = "PUT";
    // HEAD Method
    public final String HTTP_HEAD = "HEAD";
    // POST Method
    public final String HTTP_POST = "POST";
    // OPTIONS Method (RFC2616, 9.2)
    public final String HTTP_OPTIONS = "OPTIONS";
    // DELETE Method (RFC2616, 9.7)
    public final String HTTP_DELETE = "DELETE";
    // TRACE Method (RFC2616, 9.8)
    public final String HTTP_TRACE = "TRACE";
    // CONNECT Method (RFC2616, 9.9)
    public final String HTTP_CONNECT = "CONNECT";
    
    // specific HTTP header field "Host"
    public final String HOST = "Host";
    // specific HTTP header field "Cookie"
    public final String COOKIE = "Cookie";
    // specific HTTP header field "Authorization"
    public final String AUTHORIZATION = "Authorization";
    
    // Local root URL. e.g. http://127.0.0.1:999
    // (999 is the port)
    public String localRootUrl = null;
    
    /**
     * readHeader must run first because it sets mUri, and mProperties must exist before
     * decodeParams fills it. A peer that closes without sending anything ends in
     * HttpNoMessageException.
     */
    public HttpRequest(HttpServerSession session) throws IOException, HttpMessageException {
        mInputStream = session.getInputStream();
        readHeader(mInputStream);
        // obtain local root URL from http server
        localRootUrl = session.getLocalRootUrl();
        mProperties = new HttpProperties();
        // decode the parameters
        int q = mUri.indexOf('?');
        if (q >= 0)
            decodeParams(mUri.substring(q + 1));
    }

    public String getParam(String name) {
        if (mProperties.has(name)) {
            return mProperties.get(name);
        }
        return null;
    }

    public String getUri() {
        return mUri;
    }
    
    public void setUri(String uri) {
        mUri = uri;
    }
    
    public String getMethod() {
        return mMethod;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }
    
    /**
     * Leading spaces are skipped, and the method and URI must each end in a space. The version
     * runs to a space or line end, and the rest of the line is dropped. For example, "GET /a?b=1
     * HTTP/1.1" gives GET, "/a?b=1" and "HTTP/1.1".
     */
    public void readHeader(InputStream inputStream) throws HttpMessageException, IOException {
        // read out the method line
        String method = "";
        String uri = "";
        String ver = "";
        
        int ch = inputStream.read();
        // A separate exception type lets callers tell a closed connection from a malformed
        // request.
        if (ch == EOF) { // socket was been closed
            throw new HttpNoMessageException();
        }

        while (ch == ' ')
            ch = inputStream.read();

        if (ch == EOF) {
            throw new HttpMessageException("No HTTP request header");
        }

        for (; ch != ' ' && ch != EOF; ch = inputStream.read()) {
            method += (char) ch;
        }

        if (ch != ' ') {
            throw new HttpMessageException("HTTP request method invalid");
        }

        while (ch == ' ') {
            ch = inputStream.read();
        }

        for (; ch != ' ' && ch != EOF; ch = inputStream.read()) {
            uri += (char) ch;
        }

        if (ch != ' ') {
            throw new HttpMessageException("HTTP request URI invalid");
        }

        while (ch == ' ') {
            ch = inputStream.read();
        }

        for (; ch != ' ' && ch != EOF && ch != '\r' && ch != '\n'; ch = inputStream.read()) {
            ver += (char) ch;
        }

        // ignore the rest
        for (; ch != '\n' && ch != EOF; ch = inputStream.read());

        // read the header field
        super.read(inputStream);

        // consume the rest of the blank line after the header fields
        for (ch = lastRead; ch != '\n' && ch != EOF; ch = inputStream.read());

        // Assigned only after the whole header parses, so a failed parse leaves method and URI
        // null.
        mMethod = method;
        mUri = uri;
        version = ver;
    }

    /**
     * For example, "a=1&b&c=x%20y" stores a="1", b="" and c="x y". Empty tokens between "&&" are
     * skipped by the tokenizer.
     */
    private void decodeParams(String query) throws HttpStatusException {
        if (query == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String e = st.nextToken();
            int sep = e.indexOf('=');
            if (sep >= 0) {
                mProperties.add(decodePercent(e.substring(0, sep)), decodePercent(e
                        .substring(sep + 1)));
            } else {
                mProperties.add(e, "");
            }
        }
    }

    /**
     * Decodes parameters in percent-encoded URI format ( e.g. "a%20b" ).
     * '+' is kept as is. Throws HttpStatusException if there is an invalid
     * escape sequence.
     */
    private String decodePercent(String str) throws HttpStatusException {
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                switch (c) {
                case '%':
                    // Each %XX becomes one char in 0–255. The ISO-8859-1 then UTF-8 round trip
                    // below regroups those bytes into characters, e.g. "%C3%A9" becomes "é".
                    sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
                    i += 2;
                    break;
                default:
                    sb.append(c);
                    break;
                }
            }
            return new String(sb.toString().getBytes("ISO-8859-1"), "UTF-8");
        } catch (Exception e) {
            throw new HttpStatusException( 
                      CLHttpStatus.HTTP_BAD_REQUEST, 
                      "BAD REQUEST: Bad percent-encoding.\r\n" + e.getMessage());
        }
    }
    
    /**
     * Reads the body left on the socket after the headers. It stops once the re-encoded text
     * reaches Content-Length bytes or the stream ends, and returns "" when that header is absent.
     */
    public String getTextInputString() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream));
        char[] buffer = new char[READ_BUFFER_LEN];
        String requestString = "";
        int requestLength = 0;
        long contentLength = has(CONTENT_LENGTH) ? GetContentLength() : 0;
        // read until the Content-Length bytes are in, however the body is split
        while ( requestLength >= 0 && requestString.getBytes().length < contentLength) {
            requestLength = reader.read(buffer);
            if (requestLength > 0) {
                requestString += String.valueOf(buffer, 0, requestLength);
            }
        }
        
        return requestString;
    }
    
    /**
     * Assumes the URI starts with '/' and takes the text up to the next '/', or else up to '?', or
     * else to the end. For example, "/dev/info" gives "dev", "/get_device_info?x=1" gives
     * "get_device_info", and "/" or "" gives "". A '/' inside the query counts first, so "/a?b/c"
     * gives "a?b".
     */
    public String getPrefixFromURI() {
        int sep = mUri.indexOf('/', 1);
        if ( sep < 0 ) {
            sep = mUri.indexOf('?');
        }
        if ( sep < 0 ) {
            sep = mUri.length();
        }
        if ( sep < 1 ) {
            return "";
        } else {
            return mUri.substring(1, sep );
        }
    }
    
    /**
     * Uses the same split but keeps the separator in the stored URI. For example, "/dev/info"
     * returns "dev" and leaves "/info", while "/dev?x=1" leaves "?x=1". Parameters were decoded at
     * construction, so they are unaffected.
     */
    public String getPrefixFromUriAndRemove() {
        int sep = mUri.indexOf('/', 1);
        if ( sep < 0 ) {
            sep = mUri.indexOf('?');
        }
        if ( sep < 0 ) {
            sep = mUri.length();
        }
        String prefixString;
        if ( sep < 1 ) {
            prefixString = "";
        } else {
            prefixString = mUri.substring(1, sep );
            mUri = mUri.substring(sep);
        }
        return prefixString;
    }
}
