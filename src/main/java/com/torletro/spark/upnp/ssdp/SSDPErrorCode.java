/*
 * Enumerates the error kinds an SSDPException can carry.
 */
package com.torletro.spark.upnp.ssdp;

public enum SSDPErrorCode {
	OK,
	UNKNOWN,
	INVALID_ARGUEMENT,
	BAD_REQUEST,
	NO_AVAILABLE_ADDRESS
}
