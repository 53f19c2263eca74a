/*
 * Maps an HTTP request to a registered handler: the first URI segment must equal this commander's
 * prefix or "agent", then the next segment names the command.
 */
package com.torletro.spark.upnp;

import com.torletro.http.server.CLHttpStatus;
import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.IHttpCommander;
import com.torletro.http.server.IHttpRequestHandler;

import java.util.HashMap;

public class UPnPHttpCommander implements IHttpCommander {
  private static final String TAG = "UPnPHttpCommander";
  /**
   * Static, so handlers added through any instance are shared by all instances; adding a command
   * again replaces its handler.
   */
  private static final HashMap<String, IHttpRequestHandler> mHandlers = new HashMap<String, IHttpRequestHandler>();
  
  private String mPrefix = null;
  
  public UPnPHttpCommander(String prefix) {
    mPrefix = prefix;
  }
  
  public void addHandler(String cmd, IHttpRequestHandler handler) {
    mHandlers.put(cmd, handler);
  }
  
  public IHttpRequestHandler createRequestHandler(HttpRequest request) throws HttpException.HttpStatusException {
    String prefix = request.getPrefixFromURI();
    if (!prefix.equals(mPrefix) && !prefix.equals("agent")) {
      // A foreign prefix yields null rather than an error.
      return null;
    }
    request.getPrefixFromUriAndRemove();
    String command = request.getPrefixFromURI();
    // these commands stay in the URI for their handlers
    if (!command.equals("get_device_info") && !command.equals("invoke_disconnect") && !command.equals("heart_beat")) {
      command = request.getPrefixFromUriAndRemove();
    }
    IHttpRequestHandler handler = mHandlers.get(command);
    // A recognised prefix with an unknown command is answered with 400.
    if (handler == null) {
      throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "BAD REQUEST: command not recognized");
    }
    return handler;
  }
}
