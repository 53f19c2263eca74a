/*
 * Holds the headers shared by requests and responses in the inherited property map. read parses a
 * header block from a stream, and writeHeader writes one back as "Name: value" lines. read stops
 * at the blank line that ends the headers and leaves the character that stopped it in lastRead.
 * HttpRequest then uses lastRead to consume the rest of that line.
 */
package com.torletro.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import com.torletro.http.server.HttpException.HttpMessageException;

public class HttpMessage extends HttpProperties {
    public static final String MULTIPART_BOUNDARY = "boundary=";
    public static final String CONTENT_TYPE_MULTIPART_BYTERANGES = "multipart/byteranges;";

    public static final String RANGE_BYTES = "bytes";
    
    // Http 1.0
    public static final String HTTP_1_0 = "HTTP/1.0";
    // Http 1.1
    public static final String HTTP_1_1 = "HTTP/1.1";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String CONNECTION = "Connection";
    public static final String RANGE = "Range";
    public static final String CONTENT_RANGE = "Content-range";

    public static final String CHUNKED_TRANSFER_ENCODING = "chunked";
    public static final String IDENTITY_TRANSFER_ENCODING = "identity";
    
    public static final String CONNECTION_CLOSE = "Close";
    public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";

    protected static final String NEW_LINE = "\r\n";
    // end of stream 
    protected static final int EOF = -1;

    public static final String UNKNOWN_CONTENT_TYPE = "";

    protected static final int READ_BUFFER_LEN = 2048;

    public static final int UNKNOWN_CONTENT_LENGTH = -1;

    // record http version "HTTP/1.1"
    public String version;

    // The last character read by read(): '\r', '\n' or -1 at the end of stream.
    public int lastRead = -1;

    public void setContentLength(long length) {
        set(CONTENT_LENGTH, "" + length);
    }

    /**
     * Callers in this code check has(CONTENT_LENGTH) first; a non-numeric value makes parseLong
     * throw NumberFormatException.
     */
    public long GetContentLength() {
        return Long.parseLong(get(CONTENT_LENGTH));
    }

    public void setContentType(String type) {
        set(CONTENT_TYPE, type);
    }

    public String GetContentType() {
        return get(CONTENT_TYPE);
    }

    /**
     * Each field is a name up to ':', then skipped spaces, then a value up to CR or LF. Lines that
     * begin with a space or tab continue the previous value with their whitespace kept, e.g. "X:
     * a\r\n b\r\n" gives X = "a b". The loop ends at EOF or at a line that starts with CR or LF.
     */
    public void read(InputStream inputStream) throws HttpMessageException, IOException {
        // read until a blank line
        int ch = inputStream.read();
        while (ch != EOF && ch != '\r' && ch != '\n') {
            String name = "";
            String value = "";
            for (; ch != EOF && ch != ':' && ch != '\n'; ch = inputStream.read()) {
                name += (char) ch;
            }

            // A line with no colon is dropped; its name text, including any CR, is discarded.
            if (ch == '\n') {
                ch = inputStream.read();
                continue;
            }
            // Only EOF can get here, when the stream ends before a colon.
            if (ch != ':') {
                throw new HttpMessageException("Field name too long/no colon found");
            }

            if (ch != EOF)
                ch = inputStream.read();

            for (; ch == ' '; ch = inputStream.read())
                ;

            for (; ch != EOF && ch != '\r' && ch != '\n'; ch = inputStream.read()) {
                value += (char) ch;
            }

            // A bare LF ends a line as well as CRLF.
            if (ch == '\r') {
                ch = inputStream.read();
            }

            if (ch == '\n') {
                ch = inputStream.read();
            } else if (ch != EOF) {
                throw new HttpMessageException("Field value too long/no CRLF found");
            }

            // see whether there is multi-line field
            while (ch == ' ' || ch == '\t') {
                for (; ch != EOF && ch != '\r' && ch != '\n'; ch = inputStream.read()) {
                    value += (char) ch;
                }

                if (ch == '\r') {
                    ch = inputStream.read();
                }

                if (ch == '\n') {
                    ch = inputStream.read();
                } else if (ch != EOF) {
                    throw new HttpMessageException("Folded field value too long/no CRLF found");
                }
            }

            add(name, value);
        }
        // Holds '\r' when the blank line was CRLF, so the caller must still consume the '\n'.
        lastRead = ch;
    }

    /**
     * Writes entries in map order with no terminating blank line. The writer is flushed but not
     * closed, so the socket stream stays open for the status line handling and the body.
     */
    public void writeHeader(OutputStream output) {
        PrintWriter printWriter = new PrintWriter(output);
        Iterator<Map.Entry<String, String>> itr = mMap.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, String> pairs = itr.next();
            printWriter.write(pairs.getKey() + ": " + pairs.getValue() + NEW_LINE);
        }
        printWriter.flush();
    }
}
