/*
 * Tracks discovered UPnP devices and retires each one when its advertised lifetime runs out.
 * Devices sit in a list kept in ascending timeout order, mirrored by a map from UDN; both are
 * guarded by this object's monitor. A daemon thread from start() runs run(), sleeping until the
 * head device's timeout, or up to 60 s while empty, then retireExpiredDevices() pops every expired
 * head and reports it to the callback. add() and stop() wake that thread through a separate lock
 * object, so waiting never holds the list's monitor.
 */
package com.torletro.spark.upnp;

import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class UPnPDeviceList implements Runnable {
  private static final String TAG = "UPnPDeviceList";
  
  /**
   * Never null: the constructor substitutes a no-op callback, so retiring can call depart()
   * unconditionally.
   */
  private IUPnPRetiringDeviceCallback mRetiringDeviceCallback = null;
  /**
   * Sorted by getTimeoutUtc() ascending, so expired devices are always at the front; mMapDevices
   * holds the same objects keyed by UDN.
   */
  private LinkedList<UPnPDeviceObject> mDevices = new LinkedList<UPnPDeviceObject>();
  private HashMap<String, UPnPDeviceObject> mMapDevices = new HashMap<String, UPnPDeviceObject>();
  /**
   * Claimed by run(); the loop continues only while this still equals the running thread, which is
   * how stop() ends it.
   */
  private Thread mRetiringExpiredDeviceThread = null;
  private Object mWaitForDeviceObject = new Object ();
  // Set by add() and stop() under mWaitForDeviceObject, so a wake-up that comes before the wait is not lost.
  private boolean mWakeUp = false;
  
  public UPnPDeviceList(IUPnPRetiringDeviceCallback cb) {
    mRetiringDeviceCallback = (cb == null) ? new DummyUPnPRetiringDeviceCallback() : cb;
  }
  
  public synchronized int size() {
    return mDevices.size();
  }
  
  public synchronized void add(UPnPDeviceObject device) {
    Logger.debug(TAG, "add device: " + device.getUdn() + "(" + device.getFriendlyName() + ")");
    // Insert before the first device with a strictly later timeout, so ties keep arrival order:
    // with timeouts [100, 200, 200] a new 200 goes to position 3. An entry already in the list
    // with the same UDN stays there; only the map entry is replaced.
    int pos = 0;
    for (UPnPDeviceObject o : mDevices) {
      if (device.getTimeoutUtc() < o.getTimeoutUtc())
        break;
      pos++;
    }
    mDevices.add(pos, device);
    mMapDevices.put(device.getUdn(), device);
    synchronized (mWaitForDeviceObject) {
      Logger.debug(TAG, "try activating retiring thread");
      mWakeUp = true;
      mWaitForDeviceObject.notify();
    }
  }
  
  public synchronized void remove(String udn) {
    UPnPDeviceObject o = mMapDevices.get(udn);
    _remove(o);
  }
  
  public synchronized void remove(UPnPDeviceObject o) {
    _remove(o);
  }
  
  /**
   * Callers hold the monitor. The list is matched on UDN ignoring case and only the first match is
   * dropped; with no match pos ends equal to size() and the list is unchanged, while the map entry
   * is removed by exact UDN.
   */
  private void _remove(UPnPDeviceObject o) {
    int pos = 0;
    for (UPnPDeviceObject t : mDevices) {
      if (o.getUdn().equalsIgnoreCase(t.getUdn()))
        break;
      pos++;
    }
    if (pos < mDevices.size())
      mDevices.remove(pos);
    mMapDevices.remove(o.getUdn());
  }
  
  private synchronized void retireExpiredDevices() {
    long curr = MiscUtils.getCurrentUnixtime();
    int p = -1;
    Logger.debug(TAG, "curr=" + curr);
    dumpDevicesTimeoutUTC();
    // p ends as the number of expired heads minus one, since the sorted order lets the scan stop
    // at the first live device: at curr=150 with timeouts [100, 120, 200], p=1 and two devices are
    // retired.
    for (UPnPDeviceObject o : mDevices) {
      if (curr > o.getTimeoutUtc()) {
        p++;
      } else {
        break;
      }
    }
    Logger.debug(TAG, "p = " + p);
    for (int i=0; i<=p; i++) {
      UPnPDeviceObject o = mDevices.getFirst();
      mDevices.remove();
      mMapDevices.remove(o.getUdn());
      UPnPDeviceUpdateObject obj = new UPnPDeviceUpdateObject(o.getUdn(), o.getFriendlyName(), "upnp:rootdevice", null);
      mRetiringDeviceCallback.depart(obj);
    }
  }
  
  private void dumpDevicesTimeoutUTC() {
    for (UPnPDeviceObject o : mDevices) {
      Logger.debug(TAG, o.getUdn() + " : timeoutUTC= " + o.getTimeoutUtc());
    }
  }
  
  public synchronized UPnPDeviceObject get(int index) {
    return mDevices.get(index);
  }
  
  public synchronized UPnPDeviceObject get(String udn) {
    dumpDeviceMap();
    return mMapDevices.get(udn);
  }
  
  public synchronized boolean has(String udn) {
    return mMapDevices.containsKey(udn);
  }
  
  private void dumpDeviceMap() {
    for (Map.Entry<String, UPnPDeviceObject> entry : mMapDevices.entrySet()) {
      Logger.debug(TAG, entry.getKey() + " (" + entry.getValue().getFriendlyName() + ")");
    }
  }
  
  public void start() {
    Thread t = new Thread (this) ;
    t.setDaemon(true) ;
    t.start() ;
  }
  
  /**
   * Clearing the field ends the run loop at its next check, and the notify ends the thread's
   * current wait, whether on an empty list or for the head's timeout.
   */
  public synchronized void stop() {
    mRetiringExpiredDeviceThread = null;
    synchronized (mWaitForDeviceObject) {
      mWakeUp = true;
      mWaitForDeviceObject.notify();
    }
  }
  
  @Override
  public void run() {
    mRetiringExpiredDeviceThread = Thread.currentThread();
    while (mRetiringExpiredDeviceThread == Thread.currentThread()) {
      if (size() == 0) {
        try {
          synchronized (mWaitForDeviceObject) {
            Logger.debug(TAG, "hibernating retiring thread");
            if (!mWakeUp)
              mWaitForDeviceObject.wait(60000);  // wake up every 60 seconds
            mWakeUp = false;
            Logger.debug(TAG, "activating retiring thread");
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      
      UPnPDeviceObject o = null;
      // The head is read under the monitor, but the wait below happens outside it so add() is not
      // blocked while the thread sleeps; continue returns to the loop check.
      synchronized (this) {
        if (mDevices.size() == 0)
          continue;
        o = mDevices.getFirst();
      }
      try {
        long seconds = o.getTimeoutUtc() - MiscUtils.getCurrentUnixtime();
        if (seconds <= 0) {
          retireExpiredDevices();
          continue;
        }
        // Shifting by 10 multiplies by 1024, so 30 s waits 30720 ms and the check lands just
        // after expiry. add() and stop() end this wait early, so a new head or a stop is seen.
        synchronized (mWaitForDeviceObject) {
          if (!mWakeUp)
            mWaitForDeviceObject.wait(seconds << 10);  // wait millisecond
          mWakeUp = false;
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    
    Logger.debug(TAG, "retiring thread finished");
  }
  
  private class DummyUPnPRetiringDeviceCallback implements IUPnPRetiringDeviceCallback {
    @Override
    public void depart(UPnPDeviceUpdateObject obj) {}
  }
}
