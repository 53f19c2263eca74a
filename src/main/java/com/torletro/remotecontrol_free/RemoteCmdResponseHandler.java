/*
 * Base for command-reply callbacks, whose default response does nothing.
 */
package com.torletro.remotecontrol_free;

public abstract class RemoteCmdResponseHandler {
	public void onRemoteCmdResponse(String cmd, String tag, String responseString) {
	}
}
