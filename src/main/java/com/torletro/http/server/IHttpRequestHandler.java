/*
 * Serves one parsed request by writing to the response; the server ignores the returned flag.
 */
package com.torletro.http.server;

import com.torletro.http.server.HttpException.HttpStatusException;

public interface IHttpRequestHandler {
    boolean handleRequest(HttpRequest httpRequest, HttpResponse httpResponse) throws HttpStatusException;
}
