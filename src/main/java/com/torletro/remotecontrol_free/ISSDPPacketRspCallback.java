/*
 * Callbacks told a USN on alive, depart and update events.
 */
package com.torletro.remotecontrol_free;

public interface ISSDPPacketRspCallback {
    void alive(String usn);
    void depart(String usn);
    void update(String usn);
}
