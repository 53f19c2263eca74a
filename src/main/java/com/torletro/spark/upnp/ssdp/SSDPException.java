/*
 * Checked exception for SSDP parsing and building that records a logging tag and an SSDPErrorCode;
 * the two-argument form uses UNKNOWN.
 */
package com.torletro.spark.upnp.ssdp;

public class SSDPException extends Exception {
	String mTag;
	SSDPErrorCode mErrorCode;

	public SSDPException(String tag, SSDPErrorCode errorCode, String msg) {
		super(msg);
		mTag = tag;
		mErrorCode = errorCode;
	}

	public SSDPException(String tag, String msg) {
		this(tag, SSDPErrorCode.UNKNOWN, msg);
	}
	
}
