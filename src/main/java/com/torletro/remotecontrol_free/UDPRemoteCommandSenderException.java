/*
 * Checked exception that carries one of four integer error codes, 1000 to 1003, beside its
 * message; the sender picks the code by failure kind.
 */
package com.torletro.remotecontrol_free;

public class UDPRemoteCommandSenderException extends Exception {
	public static final int ERROR_UNKNOWN = 1000;
	public static final int ERROR_SOCKET_BIND_FAILED = 1001;
	public static final int ERROR_UNKNOWN_HOST = 1002;
	public static final int ERROR_IO = 1003;

	protected int mErrorCode;
	
	public UDPRemoteCommandSenderException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
}
