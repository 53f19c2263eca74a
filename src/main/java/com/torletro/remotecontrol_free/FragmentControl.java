/*
 * Gives fragments one boolean back-press hook; DeviceListView's version always returns false.
 */
package com.torletro.remotecontrol_free;

public interface FragmentControl {
    boolean onBackPressed();
}
