package com.torletro.http.server;

/**
 * HTTP status codes the server answers with. toString() gives the tail of the status line,
 * e.g. "206 Partial Content".
 */
public enum CLHttpStatus {
    HTTP_OK(200, "OK"),
    HTTP_PARTIAL_CONTENT(206, "Partial Content"),
    HTTP_BAD_REQUEST(400, "Bad Request"),
    HTTP_UNAUTHORIZED(401, "Unauthorized"),
    HTTP_NOT_FOUND(404, "Not Found"),
    HTTP_REQUESTED_RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
    HTTP_INTERNAL_SERVER_ERROR(500, "Internal Server Error");

    public final int code;
    public final String reason;

    CLHttpStatus(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return code + " " + reason;
    }
}
