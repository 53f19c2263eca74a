/*
 * Drives MainActivity through RemoteHarness against one or two PlayerStandIn processes on
 * loopback, and checks the connect path from both sides: the fragments the app shows and the
 * command lines the player logs. Each test starts its player with options that change its
 * behaviour (passcode, name, edition, API, version), taps its row in the device list, then waits
 * with expect. The mark that expect leaves means later expects only see newer log lines. The
 * after-hook stops the activity and every player the test started.
 */
package com.torletro.remotecontrol_free;

import static com.torletro.remotecontrol_free.RemoteHarness.NAME;
import static com.torletro.remotecontrol_free.RemoteHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlayerStandIn;

/** Finding, pairing with and connecting to the stand-in player (J8, J9, J12-J14, J19). */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectTest {
    /**
     * JUnit makes a new test instance per method, so each test has its own harness, player and
     * activity.
     */
    private final RemoteHarness h = new RemoteHarness();
    /**
     * Only the pairing test sets this, so stop receives it besides h.player, which by then refers
     * to the second player; stop skips a null entry.
     */
    private PlayerStandIn mFirst;

    @After
    public void stop() {
        h.stop(h.player, mFirst);
    }

    @Test
    public void discoveryListsThePlayerATapConnectsAndBackDisconnects() throws Exception {
        h.start();
        h.connect();
        // All these lines must appear, in any order; the last one ties the UDP port the player
        // reports to the control-info exchange.
        h.expect("ssdp M-SEARCH st=urn:schemas-torletro-com:service:RemoteControl:1 from 127.0.0.1:*", "description",
                "get_app_list", "authentication ok", "connect app=StandInPlayer services=RemoteControl location=http://*",
                "custom LaunchApp FullScreen", "get_control_info udp_port=" + h.player.getUdpPort());
        h.activity.onBackPressed();
        h.expect("disconnect");
        // Back from the control panel disconnects and puts the scanning view back in
        // ViewContainer.
        h.fragment(R.id.ViewContainer, ScanningDeviceView.class);
    }

    @Test
    public void passcodeScreenRefusesAWrongCodeTakesTheRightOneAndKeepsItPerPlayer() throws Exception {
        h.start("--passcode", "1234");
        h.launch();
        tap(h.row(R.id.deviceListView, NAME));
        PasswordView first = h.fragment(R.id.scanningViewContainer, PasswordView.class);
        // The first attempt is made with an empty passcode and is refused.
        h.expect("401 authentication: wrong pass \"\"");
        enter(first, 9, 9, 9, 9);
        h.expect("401 authentication: wrong pass \"9999\"");
        // A refusal brings a new PasswordView. Requiring a different instance whose view exists
        // keeps the wait from returning the old screen before it is replaced.
        PasswordView again = h.waitFor("the passcode screen again", () -> {
            Fragment f = h.activity.getFragmentManager().findFragmentById(R.id.scanningViewContainer);
            return f instanceof PasswordView && f != first && f.getView() != null ? (PasswordView) f : null;
        });
        enter(again, 1, 2, 3, 4);
        h.view(R.id.contorlViewContainer, R.id.menuNavigateGestureView);
        h.expect("authentication ok", "connect *");
        String usn = h.player.getUsn();
        // The passcode is kept in a preferences file named after the USN: the first five
        // characters and everything from "::" are cut, so "uuid:abc::x" maps to file "abc".
        assertEquals("1234", h.activity.getSharedPreferences(usn.substring(5, usn.indexOf("::")), Context.MODE_PRIVATE)
                .getString("password", null));
    }

    private static void enter(PasswordView view, int... digits) {
        // Index d holds the button for digit d, so enter(view, 1, 2) taps button 1 and then button
        // 2.
        int[] buttons = {R.id.passImgBtn0, R.id.passImgBtn1, R.id.passImgBtn2, R.id.passImgBtn3, R.id.passImgBtn4,
                R.id.passImgBtn5, R.id.passImgBtn6, R.id.passImgBtn7, R.id.passImgBtn8, R.id.passImgBtn9};
        for (int d : digits)
            tap(view.getView().findViewById(buttons[d]));
    }

    @Test
    public void everyPairingIsSavedAndTheNextLaunchAutoConnects() throws Exception {
        mFirst = h.start("--name", "First");
        h.launch();
        tap(h.row(R.id.deviceListView, "First"));
        h.view(R.id.contorlViewContainer, R.id.menuNavigateGestureView);
        h.activity.onBackPressed();
        PlayerStandIn second = h.start("--name", "Second");
        tap(h.row(R.id.deviceListView, "Second"));
        h.view(R.id.contorlViewContainer, R.id.menuNavigateGestureView);
        // Waits until both pairings are in memory, then reads the preferences XML on disk, so the
        // test also shows the set was written out; the two substring cuts keep only the Paired
        // uuid set.
        h.waitFor("the pairing", () -> h.activity.getPreferenceMgr().getPreferencesStringSet("Paired uuid").size() == 2);
        String saved = new String(Files.readAllBytes(new File(h.activity.getDataDir(), "shared_prefs/" + RemoteHarness.PREFS_FILE + ".xml").toPath()));
        saved = saved.substring(saved.indexOf("<set name=\"Paired uuid\">"));
        saved = saved.substring(0, saved.indexOf("</set>"));
        assertTrue(saved, saved.contains(mFirst.getUsn()) && saved.contains(second.getUsn()));

        // skipLog moves the mark past all earlier lines, so the expect after the relaunch can only
        // match a connect made without any tap.
        h.leave();
        h.skipLog();
        h.launch();
        h.view(R.id.contorlViewContainer, R.id.menuNavigateGestureView);
        h.expect("connect *");
    }

    @Test
    public void anAutoConnectOnTheShortTimerIsNotStartedAgainByTheNextUpdate() throws Exception {
        h.start();
        h.connect();
        h.leave();
        h.skipLog();
        h.launch();
        // the main looper is left still, so the short timer (1.5 s) connects before any update is handled
        long end = System.currentTimeMillis() + 30000;
        // Polls the log by wall clock without idling the main looper; news is read from the mark,
        // so only lines from the relaunch count.
        while (h.news().stream().noneMatch(l -> l.startsWith("get_control_info")) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        Thread.sleep(200);
        // Fires a device update by hand once the auto-connect is under way; a second connect would
        // log a second get_app_list, which the count below rules out.
        h.activity.getUPnPServiceHelper().invokeListenerDeviceUpdate();
        h.view(R.id.contorlViewContainer, R.id.menuNavigateGestureView);
        Thread.sleep(1000);
        assertEquals(1, h.news().stream().filter("get_app_list"::equals).count());
    }

    @Test
    public void anEditionTheFreeAppRefusesShowsTheBuyDialog() throws Exception {
        h.start("--edition", "PRO");
        h.launch();
        tap(h.row(R.id.deviceListView, NAME));
        // The PRO edition gets as far as get_app_list; then the app shows the buy dialog under
        // this tag and the player never logs a successful authentication.
        Fragment dialog = h.waitFor("the buy dialog", () -> h.activity.getFragmentManager().findFragmentByTag("Version Not Support Dialog"));
        assertTrue(dialog instanceof BuyPayDialog);
        h.expect("get_app_list");
        assertFalse(h.player.log().toString(), h.player.log().contains("authentication ok"));
    }

    @Test
    public void anApi1PlayerConnectsAndTakesModuleSelection() throws Exception {
        h.start("--api", "1");
        h.launch();
        tap(h.row(R.id.deviceListView, NAME));
        // An API 1 player is driven with a different command set, and after connecting the app
        // shows module selection in ViewContainer.
        h.expect("GetApplication", "StartServer location=http://*", "StartApplication *");
        tap(h.view(R.id.ViewContainer, R.id.photoBtn));
        h.expect("cmd SelectModule Photo");
    }

    @Test
    public void aUsnWithoutDoubleColonTakesAndKeepsAPasscode() throws Exception {
        h.start("--passcode", "1234");
        h.launch();
        // Waits until normal discovery has listed the player, so its description server is up,
        // before the helper's scanning is stopped and a hand-made alive message with the shortened
        // USN is fed in.
        h.row(R.id.deviceListView, NAME);
        String usn = h.player.getUsn().substring(0, h.player.getUsn().indexOf("::"));
        UPnPServiceHelper helper = h.activity.getUPnPServiceHelper();
        helper.stop();
        helper.alive("{\"location\":\"http://127.0.0.1:" + h.player.getHttpPort() + "/desc.xml\",\"usn\":\"" + usn + "\"}");
        helper.connectRemoteServer(usn);
        enter(h.fragment(R.id.scanningViewContainer, PasswordView.class), 1, 2, 3, 4);
        h.view(R.id.contorlViewContainer, R.id.menuNavigateGestureView);
        // With no "::" the file name is everything after the first five characters, so "uuid:abc"
        // maps to "abc".
        assertEquals("1234", h.activity.getSharedPreferences(usn.substring(5), Context.MODE_PRIVATE).getString("password", null));
    }

    @Test
    public void aVersionThatIsNoNumberFailsTheConnectAndLetsItBeTriedAgain() throws Exception {
        h.start("--version", "16.0.2105");
        h.launch();
        tap(h.row(R.id.deviceListView, NAME));
        h.expect("get_app_list");
        // The version with two dots makes the connect stop after get_app_list. A new M-SEARCH
        // shows scanning resumed, and a second tap reaching get_app_list again shows the same
        // device can be tried once more.
        h.expect("ssdp M-SEARCH *");
        tap(h.row(R.id.deviceListView, NAME));
        h.expect("get_app_list");
    }
}
