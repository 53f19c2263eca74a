package com.torletro.remotecontrol_free;

/**
 * Calls a JavaScript function of the web page by name, each parameter passed as a quoted string.
 */
public interface IHufJS {
    void CallJSFunction(String func, String[] params);
}
