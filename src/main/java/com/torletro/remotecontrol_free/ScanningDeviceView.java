/*
 * Runs device discovery and chooses what to show in one child container: a scanning, device list,
 * password, no-Wi-Fi or no-device panel. Discovery events arrive through DiscoveryHelperListener
 * and are posted to the UI thread. Two Timers, one at 1.5 s and one at 10 s, decide whether to
 * auto-connect to a previously paired device or to show the list. The timer done flags, the shown
 * flag and the paired uuid set are shared between the timer threads and the UI thread. setHost
 * must run before the activity is created, since every helper comes from the host.
 */
package com.torletro.remotecontrol_free;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ScanningDeviceView extends Fragment implements FragmentControl
{
    private static final String TAG = "ScanningDeviceView";
    private PreferencesManager mPreferenceMgr;
    private MainActivity mHostActivity = null;
    private UPnPServiceHelper mUPnPServiceHelper;
    private MainUtilCore mMainUtilCore;
    private DiscoveryHelperListener mDiscoveryListener;
    private int mCurrentView = 0;
    private FragmentControl mCurrentFragCtrl;
    private ViewConfigHelper mViewCfgHelper;
    private Set<String> mPairedUuid;
    private Boolean mIsDeviceListHasShowed = false;
    private String  mWaitForPasswordUsn = "";
    /**
     * Both flags are false while an auto-connect may still happen. Both are true when there is
     * nothing to auto-connect, which lets the first device update show the list.
     */
    private Boolean mIsShortTimerDone = false;
    private Boolean mIsLongTimerDone = false;

    Timer mTimerShort;
    Timer mTimerLong;
    /**
     * These panel ids are passed to changeView and stored in mCurrentView, which starts at the
     * scanning panel.
     */
    static int VIEW_PANEL_ID_SCANNING = 0;
    static int VIEW_PANEL_ID_DEVICELIST = 1;
    static int VIEW_PANEL_ID_PASSWORD = 2;
    static int VIEW_PANEL_ID_NOWIFI = 3;
    static int VIEW_PANEL_ID_NODEVICE = 4;

    /**
     * Receives UPnPServiceHelper callbacks and runs the view work on the UI thread through the
     * host activity.
     */
    class DiscoveryHelperListener extends UPnPServiceHelperListener
    {

        DiscoveryHelperListener()
        {
        }

        @Override
        public void onDeviceInfoUpdate(final HashMap deviceList)
        {
            mHostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDeviceUpdate(deviceList);
                }
            });
        }

        @Override
        public void onConnectNeedPassword(final String deviceUsn) {
            mHostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onInputPasswordRequest(deviceUsn);
                }
            });
        }

        @Override
        public void onConnectSuccess(String paireUuid) {
            mPairedUuid = new HashSet<String>(mPairedUuid); // a copy: the set SharedPreferences returned must not be changed and saved
            mPairedUuid.add(paireUuid);
            // The set is saved under the same key that startScanningDevice reads, so the next scan
            // can auto-connect to this device.
            mPreferenceMgr.setPreferencesStringSet("Paired uuid", mPairedUuid);
            mHostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Servers reporting an app version below 16.0 go to the module picker. Newer
                    // ones open the control panel with menu navigation selected first.
                    if (mHostActivity.getUPnPServiceHelper().getCurrentServicePlayerInfo().mAppVersion < 16.0) {
                        mHostActivity.changeView(ViewIDConstant.VIEWID_SELECT_MODULE);
                    } else {
                        mHostActivity.getViewConfigHelper().controlPanelFirstSelectModule = ControlPanelView.VIEW_PANEL_ID_MENU_NAVIGATION;
                        mHostActivity.changeView(ViewIDConstant.VIEWID_CONTROL_PANEL);
                    }
                }
            });
        }

        @Override
        public void onConnectFail(String failUuid) {
            mHostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed connect restarts discovery from the scanning panel.
                    refresh();
                }
            });
        }

        @Override
        public void onVersionNotSupport() {
            showVersionNotSupportDialog();
        }
    }

    /**
     * Caches the host's helpers; without this call, onActivityCreated does nothing and the other
     * methods would meet null fields.
     */
    public void setHost(MainActivity mainActivity)
    {
        mHostActivity = mainActivity;
        mMainUtilCore = mHostActivity.getMainUtilCore();
        mPreferenceMgr = mHostActivity.getPreferenceMgr();
        mUPnPServiceHelper = mHostActivity.getUPnPServiceHelper();
        mViewCfgHelper = mHostActivity.getViewConfigHelper();
    }

    public ScanningDeviceView()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.scanning_device_view, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if(mHostActivity == null)
        {
            return;
        } else
        {
            // changeView hides the bottom bar for the scanning panel and initUI then shows it, so
            // this order leaves the bar shown.
            changeView(VIEW_PANEL_ID_SCANNING);
            initUI();
            startScanningDevice();
            return;
        }
    }

    private void initUI()
    {
        mHostActivity.showBottomBar(true);
    }

    private void startScanningDevice()
    {
        // The listener is created and registered only once per fragment instance, so repeated
        // scans add no duplicates.
        if(mDiscoveryListener == null)
        {
            mDiscoveryListener = new DiscoveryHelperListener();
            mUPnPServiceHelper.addDeviceUpdateListener(mDiscoveryListener);
        }
        // Without Wi-Fi, neither discovery nor the timers start, and retryWifi runs this method
        // again.
        boolean isWifi = mMainUtilCore.queryWifiStatus(mHostActivity.getString(R.string.connect_wifi));
        if(!isWifi)
        {
            changeView(VIEW_PANEL_ID_NOWIFI);
        } else
        {
            mUPnPServiceHelper.startDeviceDiscovery();
            mIsDeviceListHasShowed = Boolean.valueOf(false);
            mPairedUuid = mPreferenceMgr.getPreferencesStringSet("Paired uuid");
            Log.e(TAG, "mPairedUuid :" + mPairedUuid.toString());
            // Auto-connect needs at least one paired uuid and the shared autoConnect setting on.
            // Otherwise both flags start true and only the long timer runs, so the first device
            // update shows the list at once.
            if(mPairedUuid.size() != 0 && mViewCfgHelper.autoConnect)
            {
                mIsShortTimerDone = Boolean.valueOf(false);
                mIsLongTimerDone = Boolean.valueOf(false);
                startShortTimer();
                startLongTimer();
            } else
            {
                mIsShortTimerDone = Boolean.valueOf(true);
                mIsLongTimerDone = Boolean.valueOf(true);
                startLongTimer();
            }
        }
    }

    /**
     * Fires once after 1.5 s on the Timer's thread. Exactly one paired device found with
     * autoConnect on connects straight away, and more than one shows the list. None leaves the
     * long timer running, so onDeviceUpdate can still connect when a paired device appears.
     */
    private void startShortTimer()
    {
        // A new Timer is created each time, since a cancelled Timer cannot schedule again.
        mTimerShort = new Timer();
        mTimerShort.schedule(new TimerTask() {
            @Override
            public void run() {
                mIsShortTimerDone = Boolean.valueOf(true);
                ArrayList<String> matchedUuidList = getMatchedPairedUuidList(mUPnPServiceHelper.getDeviceList());
                if(mViewCfgHelper.autoConnect && matchedUuidList.size() == 1)
                {
                    Log.e(TAG, "TimerShort Done match 1 paired device");
                    if(mTimerLong != null)
                        mTimerLong.cancel();
                    connectRemoteServer(matchedUuidList.get(0));
                } else
                if(matchedUuidList.size() > 1)
                {
                    Log.e(TAG, "TimerShort Done match > 1 paired device");
                    if(mTimerLong != null)
                        mTimerLong.cancel();
                    mHostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeView(VIEW_PANEL_ID_DEVICELIST);
                        }
                    });
                }
            }
        }, 1500L);
    }

    /**
     * Fires once after 10 s and settles the scan. With autoConnect on and paired {A}: devices {A}
     * or {A, B} connect to A, and devices {B} give 0 matches and 1 unpaired device, so the list
     * shows. With no devices, the no-device panel shows and the helper stops. With autoConnect
     * off, any found device shows the list.
     */
    private void startLongTimer()
    {
        mTimerLong = new Timer();
        mTimerLong.schedule(new TimerTask() {
            @Override
            public void run() {
                mIsLongTimerDone = Boolean.valueOf(true);
                ArrayList<String> matchedUuidList = getMatchedPairedUuidList(mUPnPServiceHelper.getDeviceList());
                if(mViewCfgHelper.autoConnect && matchedUuidList.size() == 1)
                {
                    Log.e(TAG, "TimerLong Done match 1 paired device");
                    connectRemoteServer(matchedUuidList.get(0));
                } else if(
                    mViewCfgHelper.autoConnect &&
                    (matchedUuidList.size() > 1 ||
                     mUPnPServiceHelper.getDeviceList().size() - matchedUuidList.size() > 0
                    )
                ) {
                    Log.e(TAG, "TimerLong Done match > 1 paired device");
                    mIsDeviceListHasShowed = Boolean.valueOf(true);
                    mHostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeView(VIEW_PANEL_ID_DEVICELIST);
                        }
                    });
                }
                else if(mUPnPServiceHelper.getDeviceList().size() == 0)
                {
                    Log.e(TAG, "TimerLong Done no device found");
                    mHostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeView(VIEW_PANEL_ID_NODEVICE);
                        }
                    });
                    mIsDeviceListHasShowed = Boolean.valueOf(false);
                    mUPnPServiceHelper.stop();
                } else
                {
                    Log.e(TAG, "TimerLong Done show device list");
                    mIsDeviceListHasShowed = Boolean.valueOf(true);
                    mHostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeView(VIEW_PANEL_ID_DEVICELIST);
                        }
                    });
                }
            }
        }, 10000L);
    }

    /**
     * Marking the long timer done closes the auto-connect window in onDeviceUpdate and opens its
     * show-list check.
     */
    private void cancelLongTimer()
    {
        if(mTimerLong != null)
            mTimerLong.cancel();
        mIsLongTimerDone = Boolean.valueOf(true);
    }

    /**
     * Unregisters the listener so discovery events stop reaching this fragment once its view is
     * gone.
     */
    public void onDestroyView()
    {
        if(mUPnPServiceHelper != null)
            mUPnPServiceHelper.removeDeviceUpdateListener(mDiscoveryListener);
        super.onDestroyView();
    }

    /**
     * Swaps the panel in the shared container and records the fragment, and
     * commitAllowingStateLoss lets switches posted from timers commit even after state was saved.
     * Without a fragment manager nothing changes, mCurrentView included. An unknown index changes
     * no panel but is still recorded.
     */
    public void changeView(int index)
    {
        FragmentManager fm = getFragmentManager();
        if(fm == null)
            return;
        if(index == VIEW_PANEL_ID_SCANNING)
        {
            ScanningView scanningView = new ScanningView();
            scanningView.setHost(mHostActivity);
            fm.beginTransaction().replace(R.id.scanningViewContainer, scanningView).commitAllowingStateLoss();
            mCurrentFragCtrl = scanningView;
            mHostActivity.showBottomBar(false);
        } else
        if(index == VIEW_PANEL_ID_DEVICELIST)
        {
            DeviceListView deviceFragment = new DeviceListView();
            deviceFragment.setScanningParentView(this);
            deviceFragment.setHost(mHostActivity);
            fm.beginTransaction().replace(R.id.scanningViewContainer, deviceFragment).commitAllowingStateLoss();
            mCurrentFragCtrl = deviceFragment;
            mHostActivity.showBottomBar(true);
        } else
        if(index == VIEW_PANEL_ID_PASSWORD)
        {
            PasswordView passwordView = new PasswordView();
            passwordView.setHost(mHostActivity);
            passwordView.setScanningParentView(this);
            fm.beginTransaction().replace(R.id.scanningViewContainer, passwordView).commitAllowingStateLoss();
            mCurrentFragCtrl = passwordView;
            mHostActivity.showBottomBar(false);
        } else
        if(index == VIEW_PANEL_ID_NOWIFI)
        {
            NoWifiView noWifiView = new NoWifiView();
            noWifiView.setHost(mHostActivity);
            noWifiView.setScanningParentView(this);
            fm.beginTransaction().replace(R.id.scanningViewContainer, noWifiView).commitAllowingStateLoss();
            mCurrentFragCtrl = noWifiView;
            mHostActivity.showBottomBar(true);
        } else
        if(index == VIEW_PANEL_ID_NODEVICE)
        {
            NoDeviceView noDeviceView = new NoDeviceView();
            noDeviceView.setHost(mHostActivity);
            noDeviceView.setScanningParentView(this);
            fm.beginTransaction().replace(R.id.scanningViewContainer, noDeviceView).commitAllowingStateLoss();
            mCurrentFragCtrl = noDeviceView;
            mHostActivity.showBottomBar(true);
        }
        mCurrentView = index;
    }

    /**
     * Drops the discovered data, cancels both timers and starts a fresh scan, and
     * startScanningDevice creates new Timers.
     */
    public void refresh() {
        mIsDeviceListHasShowed = Boolean.valueOf(false);
        mUPnPServiceHelper.stopAndCleanData();
        if(mTimerShort != null)
            mTimerShort.cancel();
        if(mTimerLong != null)
            mTimerLong.cancel();
        changeView(VIEW_PANEL_ID_SCANNING);
        startScanningDevice();
    }

    /**
     * Returns the paired uuids that are keys of the map, in the set's iteration order. For
     * example, paired {A, C} and devices {A, B} give [A].
     */
    private ArrayList<String> getMatchedPairedUuidList(HashMap hashmap)
    {
        ArrayList<String> match = new ArrayList<String>();
        String keyStr[] = mPairedUuid.toArray(new String[0]);
        for(int loop = 0; loop < keyStr.length; loop++)
            if(hashmap.containsKey(keyStr[loop]))
                match.add(keyStr[loop]);

        return match;
    }

    /**
     * Reached from the listener on the UI thread for each device list change.
     */
    public void onDeviceUpdate(HashMap hashmap)
    {
        // Once a connect has started, autoConnect is off and no update starts another.
        if(mViewCfgHelper.autoConnect && mIsShortTimerDone.booleanValue() && !mIsLongTimerDone.booleanValue())
        {
            ArrayList<String> matchedUuidList = getMatchedPairedUuidList(mUPnPServiceHelper.getDeviceList());
            if(matchedUuidList.size() == 1)
            {
                Log.e(TAG, "onDeviceUpdate matched 1 paired device");
                connectRemoteServer(matchedUuidList.get(0));
                // Because this marks the long timer done, the check below can pass in the same
                // call, so an auto-connect from here is followed by the device list panel unless
                // it was already shown.
                cancelLongTimer();
            }
        }
        // Shows the list once, after neither timer can still act. The shown flag stops repeats,
        // and the no-device panel set by the long timer is left in place.
        if(mIsShortTimerDone.booleanValue() && mIsLongTimerDone.booleanValue() && !mIsDeviceListHasShowed.booleanValue() && mCurrentView != VIEW_PANEL_ID_NODEVICE)
        {
            Log.e(TAG, "onDeviceUpdate matched no paired device");
            mIsDeviceListHasShowed = Boolean.valueOf(true);
            changeView(VIEW_PANEL_ID_DEVICELIST);
        }
        // The cast holds because changeView stores a DeviceListView whenever it records this panel
        // id.
        if(mCurrentView == VIEW_PANEL_ID_DEVICELIST)
            ((DeviceListView)mCurrentFragCtrl).updateData(mUPnPServiceHelper.getDeviceList());
    }

    public HashMap getDeviceList()
    {
        return mUPnPServiceHelper.getDeviceList();
    }

    public void changeView2PasswordInput()
    {
        changeView(VIEW_PANEL_ID_PASSWORD);
    }

    /**
     * Only the password panel takes the back press, returning to the list and restarting
     * discovery. Returning false lets the host handle back everywhere else.
     */
    public boolean onBackPressed() {
        boolean consumed = false;
        if (mCurrentView == VIEW_PANEL_ID_PASSWORD) {
            changeView(VIEW_PANEL_ID_DEVICELIST);
            mHostActivity.getUPnPServiceHelper().startDeviceDiscovery();
            consumed = true;
        }
        return consumed;
    }

    /**
     * Cancelling both timers and turning off the shared autoConnect setting keeps any pending
     * timer or update from starting a second connect or switching panels.
     */
    public void connectRemoteServer(String usn) {

        if(mTimerShort != null)
            mTimerShort.cancel();
        if(mTimerLong != null)
            mTimerLong.cancel();
        mViewCfgHelper.autoConnect = false;
        mUPnPServiceHelper.connectRemoteServer(usn);
    }

    /**
     * Applies the password, then retries the device recorded by onInputPasswordRequest and clears
     * that record.
     */
    public void reConnectRemoteServerWithPass(String pswd)
    {
        mUPnPServiceHelper.setPassword(pswd);
        mUPnPServiceHelper.connectRemoteServer(mWaitForPasswordUsn);
        mWaitForPasswordUsn = "";
    }

    public void retryWifi()
    {
        changeView(VIEW_PANEL_ID_SCANNING);
        startScanningDevice();
    }

    /**
     * Places the dialog over the bounds of a placeholder view in this fragment's layout, so the
     * fragment's view must exist.
     */
    public void showVersionNotSupportDialog()
    {
        BuyPayDialog buyPayDialog = new BuyPayDialog();
        buyPayDialog.setHost(mHostActivity);
        View parentView = getView();
        View dialogBase = parentView.findViewById(R.id.verNotSupportDilaogPlace);
        buyPayDialog.setPosition((int)dialogBase.getX(), (int)dialogBase.getY(), dialogBase.getWidth(), dialogBase.getHeight());
        buyPayDialog.show(getFragmentManager(), "Version Not Support Dialog");
    }

    /**
     * Records which device asked for a password before switching panels, for
     * reConnectRemoteServerWithPass to use.
     */
    public void onInputPasswordRequest(String usn)
    {
        mWaitForPasswordUsn = usn;
        changeView2PasswordInput();
    }
}
