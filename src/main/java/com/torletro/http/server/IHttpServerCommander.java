package com.torletro.http.server;

import com.torletro.http.server.HttpException.HttpStatusException;

public interface IHttpServerCommander {
    // returns null if the commander can't handle this request.
    IHttpRequestHandler createRequestHandler(HttpRequest httpRequest) throws HttpStatusException;
}
