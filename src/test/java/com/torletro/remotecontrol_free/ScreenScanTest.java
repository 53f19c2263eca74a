/*
 * Runs the scanning flow with the app's SSDP search sent to a loopback socket the test owns. The
 * test can then tell when an M-SEARCH goes out, while no player answers unless the harness starts
 * one. The Before method binds that socket and sets the system property. The After method stops
 * the player, any activity built here and its UPnP helper, then closes the socket. Each test
 * drives Wi-Fi state and retry or refresh taps, then checks which panel fragment fills the
 * scanning container.
 */
package com.torletro.remotecontrol_free;

import static com.torletro.remotecontrol_free.RemoteHarness.NAME;
import static com.torletro.remotecontrol_free.RemoteHarness.tap;
import static com.torletro.remotecontrol_free.ScreenStartTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The scanning panels: no Wi-Fi, no player found, the device list's Refresh and Learn more (J10-J12). */
@RunWith(RobolectricTestRunner.class)
public class ScreenScanTest {
    private final RemoteHarness h = new RemoteHarness();
    private DatagramSocket mSearch;
    private ActivityController<MainActivity> mController;

    /** The app's M-SEARCH comes here, on loopback, where no player answers. */
    @Before
    public void searchHere() throws Exception {
        // Port 0 lets the system pick a free port, and the short timeout keeps searched() from
        // blocking. The property is set before any test launches the activity.
        mSearch = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        mSearch.setSoTimeout(100);
        System.setProperty("ssdp.search.address", "127.0.0.1:" + mSearch.getLocalPort());
    }

    @After
    public void stop() {
        h.stop(h.player);
        // Only the no-Wi-Fi test builds its own controller. The others leave it null and launch
        // through the harness.
        if (mController != null) {
            h.activity.getUPnPServiceHelper().stop();
            mController.pause().stop().destroy();
        }
        mSearch.close();
    }

    /**
     * Waits up to 100 ms for one datagram and reports whether it was an M-SEARCH. A timeout means
     * nothing was sent, and any other socket error fails the test.
     */
    private boolean searched() {
        try {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            mSearch.receive(p);
            return new String(p.getData(), 0, p.getLength()).startsWith("M-SEARCH");
        } catch (SocketTimeoutException e) {
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Empties the queued searches so the next waitFor sees only a search sent after the following
     * tap.
     */
    private void drain() {
        while (searched()) {
        }
    }

    private static void wifi(boolean on) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    }

    @Test
    public void withoutWifiTheNoWifiPanelOpensSettingsAndRetryScans() {
        // Clearing both first-run flags skips the tutorial, so the activity goes straight to
        // scanning.
        ScreenStartTest.prefs().edit().putBoolean("FirstLaunch", false).putBoolean("FirstTutorialGuide", false).commit();
        wifi(false);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        h.activity = mController.get();
        // With Wi-Fi off the no-Wi-Fi panel opens with a toast, and no search is sent.
        h.fragment(R.id.scanningViewContainer, NoWifiView.class);
        assertEquals(h.activity.getString(R.string.connect_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(searched());
        tap(h.view(R.id.scanningViewContainer, R.id.WifiSetting));
        // The settings button starts the system Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(h.activity.getApplication()).getNextStartedActivity().getAction());
        wifi(true);
        // Retry after Wi-Fi comes back replaces the panel with scanning and sends a search.
        tap(h.view(R.id.scanningViewContainer, R.id.retryBtn));
        h.fragment(R.id.scanningViewContainer, ScanningView.class);
        h.waitFor("an M-SEARCH", this::searched);
    }

    @Test
    public void nothingFoundIn10sShowsNoDevicePanelRetryRescansLearnMoreOpensTheShortTutorial() {
        // No player is started, so after the search the app falls back to the no-device panel.
        h.launch();
        h.waitFor("an M-SEARCH", this::searched);
        NoDeviceView first = h.fragment(R.id.scanningViewContainer, NoDeviceView.class);
        drain();
        tap(h.view(R.id.scanningViewContainer, R.id.retryBtn));
        h.fragment(R.id.scanningViewContainer, ScanningView.class);
        h.waitFor("an M-SEARCH", this::searched);
        NoDeviceView again = h.fragment(R.id.scanningViewContainer, NoDeviceView.class);
        // Retry must build a new panel rather than reuse the first one.
        assertNotSame(first, again);
        tap(h.view(R.id.scanningViewContainer, R.id.learnMoreLink));
        // Learn more opens the short tutorial: three pages, with the fourth dot gone.
        assertTrue(h.activity.getCurrentFragCtrl() instanceof TutorialPageView);
        assertEquals(3, ((ViewPager) h.activity.findViewById(R.id.tutorialViewPager)).getAdapter().getCount());
        assertEquals(View.GONE, h.activity.findViewById(R.id.dot4).getVisibility());
    }

    @Test
    public void deviceListLearnMoreOpensHelpAndRefreshScansAgain() throws Exception {
        h.start();
        h.launch();
        // row() finds the started player's entry, so the list is built before first is captured.
        h.row(R.id.deviceListView, NAME);
        DeviceListView first = h.fragment(R.id.scanningViewContainer, DeviceListView.class);
        tap(h.view(R.id.scanningViewContainer, R.id.learnMoreText));
        opened(h.activity.getString(R.string.learn_more_website));
        tap(h.view(R.id.scanningViewContainer, R.id.btnRefresh));
        // Refresh rebuilds the list fragment. Waiting for a different instance and then finding
        // the player again shows that the scan ran anew.
        h.waitFor("a new device list", () -> h.fragment(R.id.scanningViewContainer, DeviceListView.class) != first);
        h.row(R.id.deviceListView, NAME);
    }
}
