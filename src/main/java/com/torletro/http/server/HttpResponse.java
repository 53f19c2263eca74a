/*
 * Collects the status and headers a handler sets, then writes them in one go when the body stream
 * is requested. The body then goes straight to the session's socket stream.
 */
package com.torletro.http.server;

import java.io.OutputStream;
import java.io.PrintWriter;

import com.torletro.http.server.CLHttpServer.HttpServerSession;
import com.torletro.http.server.HttpException.HttpStatusException;

public class HttpResponse extends HttpMessage {
    private HttpServerSession mSession;
    public CLHttpStatus status;

    public HttpResponse(HttpServerSession session) {
        mSession = session;
        status = CLHttpStatus.HTTP_OK;
    }

    /**
     * Meant to be called once, after all headers are set. Any failure to get or write to the
     * stream becomes a 500 status exception.
     */
    public OutputStream getSendContentStream() throws HttpStatusException  {
        try {
            OutputStream output = mSession.GetOutputStream();
            writeHeader(output);
            return output;
        } catch (Exception ex) {
            throw new HttpStatusException(CLHttpStatus.HTTP_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    @Override
    public void writeHeader(OutputStream stream) {
        PrintWriter printWriter = new PrintWriter(stream);
        // The status line uses the status object's string form, and the blank line written after
        // the fields ends the header block.
        printWriter.write(version + " " + status + NEW_LINE);
        printWriter.flush();
        super.writeHeader(stream);
        printWriter.write(NEW_LINE);
        printWriter.flush();
    }

    public String getLocalRootUrl() {
        return mSession.getLocalRootUrl();
    }
}
