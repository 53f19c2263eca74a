/*
 * Declares no methods, so implementing it adds only the type.
 */
package com.torletro.spark.upnp.ssdp;

public interface SSDPUpdateCallback {
}
