/*
 * Gate AbsSimpleStringRequestHandler asks before serving; false leads to a 400 response.
 */
package com.torletro.http.server;

import com.torletro.http.server.HttpException.HttpStatusException;

public interface IHttpAccessControl {
    public boolean onRemoteRequestAccessPrivilege(HttpRequest request) throws HttpStatusException;
}
