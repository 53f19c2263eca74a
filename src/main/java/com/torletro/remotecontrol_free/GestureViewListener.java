/*
 * Empty default callbacks for GestureView events, so subclasses override only the ones they need.
 */
package com.torletro.remotecontrol_free;

public class GestureViewListener {
    public void onGestureUpdate(float x, float y) { }
    public void onZoom(int dir) { }
    public void onRotate(int dir) { }
    public void onLongClick() { }
    public void onClick() {    }
    public void onActionDown() { }
    public void onActionUp() { }
}
