/*
 * Drives a connected remote through the screens reached from module select and the top bar. It
 * checks the store page each tap opens, the Back order through the nested option fragments, the
 * hint overlay against the options panel, and the app's media server refusing a browse until
 * storage permission is granted. Every test uses one RemoteHarness, which runs a fake player and
 * the activity, and the After method stops that player. Because opened() consumes one started
 * activity per call, each tap's intent has to be checked in the order the taps were made.
 */
package com.torletro.remotecontrol_free;

import static com.torletro.remotecontrol_free.RemoteHarness.NAME;
import static com.torletro.remotecontrol_free.RemoteHarness.tap;
import static com.torletro.remotecontrol_free.ScreenStartTest.opened;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With a player connected: module select's Rate, more options, About, legal notices, the hint overlay, the storage permission (J16, J26, J28, J29, J31). */
@RunWith(RobolectricTestRunner.class)
public class ScreenMoreTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh harness, player
     * and activity.
     */
    private final RemoteHarness h = new RemoteHarness();

    @After
    public void stop() {
        // Stops the fake player the test started, and runs even when the test fails.
        h.stop(h.player);
    }

    /**
     * Row labels are looked up by resource id through the activity, so they match whatever locale
     * the activity runs in.
     */
    private String s(int id) {
        return h.activity.getString(id);
    }

    /**
     * Idling after Back applies fragment pops and visibility changes before the next assertion
     * reads them.
     */
    private void back() {
        h.activity.onBackPressed();
        RemoteHarness.idle();
    }

    @Test
    public void rateStorePagesAboutAndLegalNoticesFromModuleSelect() throws Exception {
        // The player has to be running before launch so that the scan lists it under NAME.
        h.start("--version", "15");
        h.launch();
        tap(h.row(R.id.deviceListView, NAME));
        h.fragment(R.id.ViewContainer, SelectModuleView.class);
        // The Rate icon and the more-options Rate row must both open this same store page.
        String rate = "market://details?id=com.torletro.remotecontrol_free";
        View rateIcon = h.view(R.id.ViewContainer, R.id.rateThisAppIcon);
        assertEquals(View.VISIBLE, rateIcon.getVisibility());
        tap(rateIcon);
        opened(rate);

        // The app rows below sit in the same options panel. Each opens its own store page, and the
        // last opens the developer page.
        tap(h.activity.findViewById(R.id.moreBtn));
        tap(h.row(R.id.moreListView, s(R.string.rateText)));
        opened(rate);
        tap(h.row(R.id.clAppListView, s(R.string.pmp)));
        opened("market://details?id=com.torletro.powerdvd.PMA140804_01");
        tap(h.row(R.id.clAppListView, s(R.string.pdr)));
        opened("market://details?id=com.torletro.powerdirector.DRA140225_01");
        tap(h.row(R.id.clAppListView, s(R.string.phd)));
        opened("market://details?id=com.torletro.photodirector");
        tap(h.row(R.id.clAppListView, s(R.string.more_apps)));
        opened("market://developer?id=TorleTro.com");

        // About shows the version's value in the row's second text view.
        tap(h.row(R.id.moreListView, s(R.string.about_this_app)));
        View version = h.row(R.id.aboutListView, s(R.string.version));
        assertEquals("1.0", ((TextView) version.findViewById(R.id.showString2)).getText().toString());
        // Back unwinds one level at a time: legal notices to About, About to the options menu,
        // then the options panel closes and module select stays.
        tap(h.row(R.id.aboutListView, s(R.string.legal_notices)));
        h.fragment(R.id.moreOptionViewContainer, LegalNoticesView.class);
        back();
        h.fragment(R.id.moreOptionViewContainer, AboutView.class);
        back();
        h.fragment(R.id.moreOptionViewContainer, MoreOptionMenuView.class);
        back();
        assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.MoreViewContainer).getVisibility());
        h.fragment(R.id.ViewContainer, SelectModuleView.class);
    }

    @Test
    public void infoButtonShowsHintsMoreButtonTogglesOptionsBackClosesThemFirst() throws Exception {
        // start and connect leave the app on a connected player's control panel, where the top
        // bar's info and more buttons act.
        h.start();
        h.connect();
        MainActivity a = h.activity;
        View hints = a.findViewById(R.id.tutorialView), more = a.findViewById(R.id.MoreViewContainer);
        // Info shows the overlay with the menu tutorial. A tap on the overlay hides it, and Back
        // hides it as well instead of leaving the screen.
        tap(a.findViewById(R.id.infoBtnTop));
        assertEquals(View.VISIBLE, hints.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.menuNavigationTutorial).getVisibility());
        tap(hints);
        assertEquals(View.INVISIBLE, hints.getVisibility());
        tap(a.findViewById(R.id.infoBtnTop));
        back();
        assertEquals(View.INVISIBLE, hints.getVisibility());

        // More opens the options fragment in its own container, and info is ignored while it
        // shows.
        tap(a.findViewById(R.id.moreBtn));
        h.fragment(R.id.MoreViewContainer, MoreOptionView.class);
        assertEquals(View.VISIBLE, more.getVisibility());
        tap(a.findViewById(R.id.infoBtnTop));    // ignored while the options show
        assertEquals(View.INVISIBLE, hints.getVisibility());
        // More toggles the panel: the second tap closes it, the third reopens it, and Back then
        // closes it.
        tap(a.findViewById(R.id.moreBtn));
        assertEquals(View.INVISIBLE, more.getVisibility());
        tap(a.findViewById(R.id.moreBtn));
        back();
        assertEquals(View.INVISIBLE, more.getVisibility());
        // Back that closes the options must go no further: the control panel stays and the player
        // never logs a disconnect.
        assertTrue(a.getCurrentFragCtrl() instanceof ControlPanelView);
        assertFalse(h.player.log().contains("disconnect"));
    }

    @Test
    public void aBrowseWithoutStoragePermissionAsksForItAndIsRefusedUntilGranted() throws Exception {
        h.start();
        h.connect();
        String connect = h.player.log().stream().filter(l -> l.startsWith("connect app=")).findFirst().get();
        String url = "http://127.0.0.1:" + connect.replaceAll(".*location=http://[^:/]+:(\\d+)/.*", "$1")
                + "/directoryService/?action=browse&id=0";
        // Without storage permission the server answers 404 with the body No Permission. Once the
        // main looper runs, the activity asks for the permission.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(404, c.getResponseCode());
        assertEquals("No Permission", read(c.getErrorStream()));
        RemoteHarness.idle();
        assertEquals(MainActivity.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(h.activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting through the shadow application, with no permission callback, is enough: the
        // next browse of root id 0 returns 200 with a media-library entry.
        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(read(c.getInputStream()).contains("\"id_medialibrary\""));
    }

    /**
     * try-with-resources on an existing variable closes the stream after reading. Trimming keeps a
     * trailing newline from breaking the equality check.
     */
    private static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), UTF_8).trim();
        }
    }
}
