/*
 * Tracks UPnP devices found through SSDP and reports matching ones to a listener. SSDPControlPoint
 * delivers alive, byebye and update notices to the inner SSDPDeviceUpdateCallback. That callback
 * adds, refreshes, replaces or removes UPnPDeviceObject entries in the shared UPnPDeviceList while
 * holding a lock on the list, then calls the IUPnPDeviceUpdateCallback outside the lock. The
 * list's retiring check is started in the constructor and halted by stop(), and its expirations
 * reach the listener's depart through UPnPRetiringDeviceCallback. The search target decides which
 * notices become callbacks.
 */
package com.torletro.spark.upnp;

import com.torletro.spark.upnp.ssdp.ISSDPDeviceUpdateCallback;
import com.torletro.spark.upnp.ssdp.SSDPControlPoint;
import com.torletro.spark.upnp.ssdp.SSDPException;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.utilities.Logger;

/**
 * Control point
 * */
public class UPnPControlPoint {

    private static final String TAG = "UPnPControlPoint";
    /*--------------------------------------------------------------------------
     *  ssdp related members
     *------------------------------------------------------------------------*/
    private SSDPControlPoint mSsdpCp = null;

    /*--------------------------------------------------------------------------
     *  mUPnPCallback related members
     *------------------------------------------------------------------------*/
    /** this callback notify when device arrived/depart/update */
    private IUPnPDeviceUpdateCallback mDeviceUpdateCallback = null;

    /*--------------------------------------------------------------------------
     *  other members
     *------------------------------------------------------------------------*/
    /** max age forced on newly found devices; a negative value uses the advertised one */
    private int mForcedAging = 10;

    /** control point search target */
    private String mSearchTarget = null;

    /** device list which has added into control point */
    private UPnPDeviceList mDevices = null;

    /**
     * searchInterval is taken in milliseconds and passed on as whole seconds by integer division,
     * so 2500 becomes "2" and anything under 1000 becomes "0".
     */
    public UPnPControlPoint(SSDPMUSocket ssdpMuSocket,
                            String searchTarget,
                            int searchInterval,
                            IUPnPDeviceUpdateCallback callback) throws SSDPException {
        mDevices = new UPnPDeviceList(new UPnPRetiringDeviceCallback());
        mSearchTarget = searchTarget;
        mSsdpCp = new SSDPControlPoint(ssdpMuSocket,
                                       searchTarget, 
                                       String.valueOf(searchInterval/1000), 
                                       new SSDPDeviceUpdateCallback());
        // A null listener is replaced by a no-op one, so the SSDP and retiring callbacks can call
        // mDeviceUpdateCallback without null checks.
        mDeviceUpdateCallback = (callback != null) ? callback : new DummyUpnpDeviceUpdateCallback();
        // Starts the list's retiring check; stop() is the matching call that ends it.
        mDevices.start();
    }

    /**
     * get search target
     * 
     * @return String search target
     */
    public String getSearchTarget() {
        return mSearchTarget;
    }

    /**
     * set search target
     * 
     * @param searchTarget 
     */
    public void setSearchTarget(String searchTarget) {
        // Changes only the filter applied to later notices; the SSDPControlPoint keeps the target
        // it was built with, and devices already listed stay listed.
        mSearchTarget = searchTarget;
    }

    /**
     * Get the number of device in this control point
     * 
     * @return int the device number is in the device pool
     */
    public int numDevices() {
        return mDevices.size();
    }

    /**
     * Get device from device pool depend on index
     * 
     * @param index the index is device create order index

     * @return UPnPDeviceObject
     * 
     * @see #numDevices()
     */
    public UPnPDeviceObject getDevice(int index) {
        // Valid indexes run from 0 to numDevices() - 1, but the list can change between the two
        // calls, because SSDP notices add and remove entries on other calls.
        return mDevices.get(index);
    }

    /**
     * Get device from device pool depend on udn
     * 
     * @param udn the device udn
     * 
     * @return UPnPDeviceObject
     * 
     */
    public UPnPDeviceObject getDevice(String udn) {
        return mDevices.get(udn);
    }

    /**
     * Stops the thread that retires expired devices
     */
    public void stop() {
        mDevices.stop();
    }


    /*--------------------------------------------------------------------------
     *  Classes
     *------------------------------------------------------------------------*/
    /**
     * This Class creating an Function interface, when device removed by
     * UPnPDeviceList object Check retring device thread function,it calls
     * mDeviceUpdateCallback.depart()
     * */
    private class UPnPRetiringDeviceCallback implements IUPnPRetiringDeviceCallback {

        /**
         * Called by UPnPDeviceList when a device times out; the retired device is passed straight
         * to the listener.
         */
        @Override
        public void depart(UPnPDeviceUpdateObject updateObj) {
            mDeviceUpdateCallback.depart(updateObj);
        }
    }

    /**
     * This Class cerating a SSDPControlPoint callback function Implements the
     * callbacks for the SSDPControlPoint to notify the upper layer when events
     * happened
     * */
    private class SSDPDeviceUpdateCallback implements ISSDPDeviceUpdateCallback {
        @Override
        public void alive(String udn, String nt, String location, int aging, String serverInfo) {
            boolean   isMatch = false;
            boolean   timeToNotify = false;

            UPnPDeviceObject uDevice = null;
            UPnPService uService = null;
            String controlUrl = "";
            UPnPDeviceUpdateObject updateObject = null;

            synchronized (mDevices) {
                // A device that is already listed only has its max age refreshed, and it uses the
                // advertised aging, not mForcedAging.
                if (mDevices.has(udn)) {
                    uDevice = mDevices.get(udn);
                    uDevice.setMaxAge(aging);
                } else {
                    try {
                        // New devices get mForcedAging whenever it is zero or more. With the
                        // default of 10, an advertised max age of 1800 is stored as 10; only a
                        // negative mForcedAging keeps the advertised value.
                        uDevice = new UPnPDeviceObject(udn, location, (mForcedAging >= 0) ? (mForcedAging)
                            : (aging));
                        mDevices.add(uDevice);
                    } catch (UPnPExceptions.UPnPException e) {
                        uDevice = null;
                        Logger.warning(TAG, e);
                    }
                }
            }

            // With a null or root-device search target, every notification type matches; otherwise
            // nt must equal the target exactly. For example, with target ContentDirectory and nt
            // upnp:rootdevice there is no callback, though the device is still listed.
            if (uDevice != null) {
                /* UPnP Device arrive */
                if (mSearchTarget != null  && 
                    (!mSearchTarget.equals(UPnP.ROOT_DEVICE))) {
                    // search target is not root device
                    if (mSearchTarget.equals(nt)) {
                        // search target match
                        isMatch = true;
                    }
                } else {
                    // search target is root device
                    isMatch = true;
                }

                if (isMatch) {
                    // On this path the matched service's control URL is reported, and no callback
                    // happens if the device has no service of the target type.
                    if (mSearchTarget != null  && 
                        (!mSearchTarget.equals(UPnP.ROOT_DEVICE)) && 
                        (!nt.equals(UPnP.ROOT_DEVICE))) {
                        // search target is not root device
                        uService = uDevice.getUPnPService(mSearchTarget);
                        if (uService != null) {

                            controlUrl = uService.getControlUrl();
                            timeToNotify = true;
                            updateObject = new UPnPDeviceUpdateObject(udn,
                                                                      uDevice.getFriendlyName(),
                                                                      nt,
                                                                      controlUrl);
                        }
                    } else {
                        // search target is root device
                        if (nt.equals(UPnP.ROOT_DEVICE)) {
                            // A root-device notice reports the device with a null control URL.
                            timeToNotify = true;
                            updateObject = new UPnPDeviceUpdateObject(udn,
                                                                      uDevice.getFriendlyName(),
                                                                      nt,
                                                                      null);
                        } else {
                            // With a null or root-device target and a service-type nt, the service
                            // is looked up by mSearchTarget, not by nt, and the callback fires
                            // only if that lookup finds one.
                            uService = uDevice.getUPnPService(mSearchTarget);
                            if (uService != null) {
                                controlUrl = uService.getControlUrl();
                                timeToNotify = true;
                                updateObject = new UPnPDeviceUpdateObject(udn,
                                                                          uDevice.getFriendlyName(),
                                                                          nt,
                                                                          controlUrl);
                            }
                        }
                    }

                    // arrive fires on every matching alive, including repeats for a device already
                    // listed, and it runs after the lock on mDevices is released.
                    if (timeToNotify) {
                        mDeviceUpdateCallback.arrive(updateObject);
                    }
                }
            }
        } // end of alive

        /**
         * A root-device byebye, compared ignoring case, removes the whole device; any other nt
         * removes only that service type from the listed device. uDevice keeps the object, so its
         * friendly name can still be reported after removal.
         */
        @Override
        public void depart(String udn, String nt) {
            UPnPDeviceObject uDevice = null;
            UPnPDeviceUpdateObject updateObject = null;
            boolean timeToNotify = false;

            
            if (nt.equalsIgnoreCase(UPnP.ROOT_DEVICE)) {
                synchronized (mDevices) {
                    uDevice = mDevices.get(udn);
                    if (uDevice != null) {
                        mDevices.remove(udn);
                    }
                }
            } else {
                synchronized (mDevices) {
                    uDevice = mDevices.get(udn);
                    if (uDevice != null) {
                        uDevice.removeService(nt);
                    }
                }           	
            }

            if (uDevice != null) {
                    // The listener hears only of root-device or search-target departures, compared
                    // with exact case here, and always gets a null control URL.
                    if (nt.equals(UPnP.ROOT_DEVICE) ||
                       (mSearchTarget != null && nt.equals(mSearchTarget))) {
                        timeToNotify = true;
                    }

                if (timeToNotify) {
                    updateObject = new UPnPDeviceUpdateObject(udn,
                                                              uDevice.getFriendlyName(),
                                                              nt,
                                                              null);
                    mDeviceUpdateCallback.depart(updateObject);
                }
            }
        } // end of depart

        /**
         * Replaces the listed device with an object freshly built from the new location, using the
         * advertised aging rather than mForcedAging; notices for unknown udns are ignored.
         */
        @Override
        public void update(String udn, String nt, String location, int aging, String serverInfo) {
            UPnPDeviceObject uDevice = null;
            UPnPDeviceObject deviceObject = null;
            UPnPDeviceUpdateObject updateObject = null;

            synchronized (mDevices) {
                uDevice = mDevices.get(udn);
            }

            if (uDevice != null) {
                try {
                    // The new object is built before the old one is removed, so if construction
                    // throws, the old entry stays listed and no callback fires.
                    deviceObject = new UPnPDeviceObject(udn, location, aging);

                    synchronized (mDevices) {
                        // The entry is removed by object here, while depart removes by udn.
                        mDevices.remove(uDevice);
                        mDevices.add(deviceObject);
                    }

                    // Uses the same target rules as alive, but a root-device nt with a
                    // service-type target yields no updateObject and so no callback.
                    if (mSearchTarget != null && !mSearchTarget.equals(UPnP.ROOT_DEVICE)) {
                        if (mSearchTarget.equals(nt)) {
                            UPnPService uService = deviceObject.getUPnPService(mSearchTarget);

                            if (uService != null) {
                                updateObject = new UPnPDeviceUpdateObject(udn,
                                                                          deviceObject.getFriendlyName(),
                                                                          nt,
                                                                          uService.getControlUrl());
                            }
                        }
                    } else {
                        if (nt.equals(UPnP.ROOT_DEVICE)) {
                            updateObject = new UPnPDeviceUpdateObject(udn,
                                                                      deviceObject.getFriendlyName(),
                                                                      nt,
                                                                      null);
                        } else {
                            UPnPService uService = deviceObject.getUPnPService(mSearchTarget);

                            if (uService != null) {
                                updateObject = new UPnPDeviceUpdateObject(udn,
                                                                          deviceObject.getFriendlyName(),
                                                                          nt,
                                                                          uService.getControlUrl());
                            }
                        }
                    }

                    // The callback runs after the replacement and outside the lock.
                    if (updateObject != null) {
                        mDeviceUpdateCallback.update(updateObject);
                    }
                } catch (UPnPExceptions.UPnPException e) {
                    e.printStackTrace();
                }
            }
        }// end of update
    } // end of SSDPDeviceUpdateCallback

    /**
     * No-op listener used when the constructor receives null.
     */
    private class DummyUpnpDeviceUpdateCallback implements IUPnPDeviceUpdateCallback {
        @Override
        public void arrive(UPnPDeviceUpdateObject deviceUpdaObject) {
            // do nothing
        }

        @Override
        public void depart(UPnPDeviceUpdateObject deviceUpdaObject) {
            // do nothing

        }

        @Override
        public void update(UPnPDeviceUpdateObject deviceUpdaObject) {
            // do nothing

        }
    }

}
