/*
 * Declares accessors for a service's SCPD, control and event-subscription URLs.
 */
package com.torletro.spark.upnp;

public interface IHttpServiceHandler {
	String getScpdUrl();
	
	String getControlUrl();
	
	String getEventSubUrl();
}
