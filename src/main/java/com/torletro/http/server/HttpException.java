/*
 * Groups the server's exception types. HttpMessageException marks malformed input, and a subtype
 * marks a connection closed before any request. HttpStatusException carries the HTTP status the
 * session sends back as an error page.
 */
package com.torletro.http.server;

public class HttpException {
    public static class HttpMessageException extends Exception {
        protected Exception _subException = null;

        public HttpMessageException(String msg) {
            super(msg);
        }

        public Exception GetSubException() {
            return _subException;
        }
    }

    public static class HttpNoMessageException extends HttpMessageException {
        public HttpNoMessageException() {
            super("Http No Message Exception");
        }
    }

    public static class HttpStatusException extends HttpMessageException {
        public CLHttpStatus status;

        public HttpStatusException(CLHttpStatus status, String msg) {
            super(msg);
            this.status = status;
        }
        
        /**
         * Keeps the cause for GetSubException; e must be non-null because its message is read.
         */
        public HttpStatusException(CLHttpStatus status, Exception e) {
            super(e.getMessage());
            this.status = status;
            this._subException = e;
        }
    }
}
