/*
 * Connects once per test to a PlayerStandIn with default options and checks that each control
 * panel turns taps, drags and two-finger gestures into the command lines the player logs. The
 * before-hook waits for get_control_info, so each test's expects only see lines written after the
 * connection. The tab helper opens a panel by its tab button and waits for its fragment. Touches
 * go through RemoteHarness, which idles the main looper after each tap or drag. Thread.sleep is
 * used where the panel timing runs on the wall clock.
 */
package com.torletro.remotecontrol_free;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static com.torletro.remotecontrol_free.RemoteHarness.drag;
import static com.torletro.remotecontrol_free.RemoteHarness.tap;
import static com.torletro.remotecontrol_free.RemoteHarness.tapTouch;
import static com.torletro.remotecontrol_free.RemoteHarness.touch;
import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The control panel on a version 16 player (J18, J20, J21, J23-J25, J28, J32). */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private final RemoteHarness h = new RemoteHarness();

    @Before
    public void connect() throws Exception {
        h.start();
        h.connect();
        h.expect("get_control_info*");
    }

    @After
    public void stop() {
        h.stop(h.player);
    }

    /** Opens the tab and gives the panel shown below the tabs. */
    private <T extends Fragment> View tab(int tabId, Class<T> panel) {
        tap(h.view(R.id.ViewContainer, tabId));
        // Waits until the panel of that class is visible in the control container and returns its
        // root view.
        return h.fragment(R.id.contorlViewContainer, panel).getView();
    }

    @Test
    public void navigationSendsArrowsEnterColourKeysInfoAndBack() throws Exception {
        View panel = tab(R.id.navigationTabBtn, MenuNavigationView.class);
        View pad = panel.findViewById(R.id.menuNavigateGestureView);
        String[] arrows = {"Right", "Left", "Down", "Up"};
        // Each row pairs with arrows[i]: two 40 px steps make an 80 px drag from (200, 200) in
        // that direction.
        int[][] steps = {{40, 0}, {-40, 0}, {0, 40}, {0, -40}};
        for (int i = 0; i < arrows.length; i++) {
            // a slow drag sends one arrow at once, but only 350 ms (wall clock) after the last one
            Thread.sleep(400);
            drag(pad, 200, 200, steps[i][0], steps[i][1], 2);
            h.expect("nav Arrow " + arrows[i]);
        }
        // A down and an up at one spot with no move is a tap on the pad, and it sends Enter.
        tapTouch(pad);
        h.expect("nav Enter");
        // The buttons are tapped in the order of the expected lines, though expect accepts them in
        // any order.
        for (int id : new int[] {R.id.colorRed, R.id.colorGreen, R.id.colorBlue, R.id.colorYellow, R.id.infoBtn, R.id.backBtn})
            tap(panel.findViewById(id));
        h.expect("nav ColorKey Red", "nav ColorKey Green", "nav ColorKey Blue", "nav ColorKey Yellow", "nav Info", "nav Back");
    }

    @Test
    public void aLongSlowDragKeepsSteppingDown() throws Exception {
        View pad = tab(R.id.navigationTabBtn, MenuNavigationView.class).findViewById(R.id.menuNavigateGestureView);
        // 10 dp every 50 ms: one arrow at once, the next after the 120 dp left to 140 and 140 dp more
        touch(pad, ACTION_DOWN, 200, 100);
        // 35 moves of 10 px from y = 100 end at y = 450, a 350 px drag over about 1.75 s. The wait
        // ends once the log holds exactly two Down arrows.
        for (int i = 1; i <= 35; i++) {
            Thread.sleep(50);
            touch(pad, ACTION_MOVE, 200, 100 + 10 * i);
        }
        touch(pad, ACTION_UP, 200, 450);
        h.waitFor("two Down arrows", () -> h.news().stream().filter("nav Arrow Down"::equals).count() == 2);
    }

    @Test
    public void playbackTapSeekAndVolumeDragsAndButtons() {
        View panel = tab(R.id.playbackTabBtn, PlaybackControlView.class);
        View pad = panel.findViewById(R.id.playbackGestureView);
        // On the playback pad a plain tap sends PlayPause.
        tapTouch(pad);
        h.expect("mc PlayPause");
        // Eight 10 px steps to the right, 80 px in all, make one trick-seek session: begin,
        // forward steps with any suffix, and end.
        drag(pad, 100, 200, 10, 0, 8);
        h.expect("mc TrickSeek Begin", "mc TrickSeek SeekForward_*", "mc TrickSeek End");
        // A drag of the same length downward changes the volume instead of seeking.
        drag(pad, 200, 100, 0, 10, 8);
        h.expect("ac Volume Down");
        for (int id : new int[] {R.id.backBtn, R.id.back8Btn, R.id.forward30Btn})
            tap(panel.findViewById(id));
        h.expect("nav Back", "mc SkipBackward 8", "mc SkipForward 30");
    }

    @Test
    public void trackDialogListsThePlayersTracksAndATapSelects() {
        tap(tab(R.id.playbackTabBtn, PlaybackControlView.class).findViewById(R.id.audioSubBtn));
        Fragment dialog = h.waitFor("the track dialog", () -> {
            Fragment f = h.activity.getFragmentManager().findFragmentByTag("Audio Sub Dlg");
            return f != null && f.getView() != null ? f : null;
        });
        h.expect("info GetPlayerInfo AudioSubInfo");
        ViewGroup audio = dialog.getView().findViewById(R.id.audioListView);
        ViewGroup subtitles = dialog.getView().findViewById(R.id.subListView);
        // The rows come from the player's AudioSubInfo reply; the subtitle list starts with the
        // app's own off row.
        assertEquals(List.of("English", "Deutsch"), texts(audio));
        assertEquals(List.of(h.activity.getString(R.string.off), "English", "Français"), texts(subtitles));
        // Audio row 1 selects language 1, but subtitle rows are shifted by the off row: row 1
        // sends 0 and row 0 sends -1.
        tap(audio.getChildAt(1));
        tap(subtitles.getChildAt(1));
        tap(subtitles.getChildAt(0));
        h.expect("mc SelectLanguage 1", "mc SelectSubtitle 0", "mc SelectSubtitle -1");
    }

    /**
     * Collects the showString text of each row in order; every row must contain that TextView.
     */
    private static List<String> texts(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.showString)).getText().toString());
        return texts;
    }

    @Test
    public void mousePadMovesClicksScrollsZoomsAndRotates() {
        View panel = tab(R.id.mouseTabBtn, MouseControlView.class);
        View pad = panel.findViewById(R.id.gestureView);
        // A single step of 7, -3 is logged as exactly that delta.
        drag(pad, 100, 100, 7, -3, 1);
        h.expect("mouse move 7 -3");
        tapTouch(pad);
        // A tap gives one pair of flag packets. A press held without lifting gives a different
        // pair, and its up is sent separately and not checked.
        h.expect("mouse flags 0x0003", "mouse flags 0x0005");
        touch(pad, ACTION_DOWN, 100, 100);
        h.expect("mouse flags 0x0009", "mouse flags 0x0011");
        touch(pad, ACTION_UP, 100, 100);
        View wheel = panel.findViewById(R.id.scrollGestureView);
        // 10 px down on the wheel strip gives -120 and 10 px up gives 120.
        drag(wheel, 50, 100, 0, 10, 1);
        drag(wheel, 50, 100, 0, -10, 1);
        h.expect("mouse wheel -120", "mouse wheel 120");

        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(pad, ACTION_DOWN, 100, 100);
        touch(pad, ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
        touch(pad, ACTION_MOVE, 150, 150, 150, 50);     // a quarter turn counter-clockwise
        touch(pad, ACTION_MOVE, 100, 100, 200, 100);    // and back
        // Over these two moves the finger distance goes 100, 200, 50 px with both fingers level,
        // so only the scale changes: doubled, then cut to a quarter.
        touch(pad, ACTION_MOVE, 100, 100, 300, 100);    // spread
        touch(pad, ACTION_MOVE, 100, 100, 150, 100);    // pinch
        touch(pad, ACTION_POINTER_UP | second, 100, 100, 150, 100);
        touch(pad, ACTION_UP, 100, 100);
        // Each turn and each scale change gives its own line, matched here in any order.
        h.expect("dc Rotate Left", "dc Rotate Right", "dc Zoom In", "dc Zoom Out");
    }

    @Test
    public void keyboardSendsTheTextAndClearEmptiesTheField() {
        View panel = tab(R.id.keyboardTabBtn, KeyBoardView.class);
        EditText field = panel.findViewById(R.id.inputEditText);
        // setText fills the field directly; after Send the field must be empty again.
        field.setText("hello");
        tap(panel.findViewById(R.id.sendBtn));
        h.expect("text \"hello\"");
        assertEquals("", field.getText().toString());
        field.setText("not sent");
        tap(panel.findViewById(R.id.clearBtn));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void moreOptionsDevicesReturnsToScanningAndDisconnects() {
        tap(h.activity.findViewById(R.id.moreBtn));
        // The row is matched by the app's string resource rather than a literal text.
        tap(h.row(R.id.moreListView, h.activity.getString(R.string.devices)));
        h.expect("disconnect");
        h.fragment(R.id.ViewContainer, ScanningDeviceView.class);
    }

    @Test
    public void leavingTheAppDisconnects() {
        // leave stops the helper and destroys the activity; the disconnect line shows that
        // teardown still reaches the player.
        h.leave();
        h.expect("disconnect");
    }

    @Test
    public void thePcsInvokeDisconnectReachesThePlayer() throws Exception {
        String location = h.activity.getDeviceKernelPlugin().getLocation();
        // Takes the digits after the host's colon in the plugin's location, so a location with
        // port 4004 gives "4004".
        String port = location.replaceAll("^http://[^:/]*:(\\d+)/.*$", "$1");
        // The request goes to loopback on that port whatever the location's host; the test checks
        // only the status code and then waits for the player's disconnect line.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/upnp/invoke_disconnect").openConnection();
        assertEquals(200, c.getResponseCode());
        h.expect("disconnect");
    }
}
