/*
 * Runs the app against a PlayerStandIn started as version 15, for which the app shows module
 * selection after connecting rather than the control panel. Each test picks a module through
 * module(), which waits for the SelectMediaLib line. The tests then check the older panel buttons,
 * the removal of the playback panel's layout listener, and the way back to scanning.
 */
package com.torletro.remotecontrol_free;

import static com.torletro.remotecontrol_free.RemoteHarness.NAME;
import static com.torletro.remotecontrol_free.RemoteHarness.tap;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A player older than version 16: module selection and the old control panel (J15, J17, J19, J20, J22, J28). */
@RunWith(RobolectricTestRunner.class)
public class RemoteOldPlayerTest {
    private final RemoteHarness h = new RemoteHarness();

    @Before
    public void connect() throws Exception {
        h.start("--version", "15");
        h.launch();
        tap(h.row(R.id.deviceListView, NAME));
        h.expect("get_control_info*");
    }

    @After
    public void stop() {
        h.stop(h.player);
    }

    /**
     * Waits for the module button in ViewContainer, taps it and requires the player to log
     * SelectMediaLib with the given name.
     */
    private void module(int button, String name) {
        tap(h.view(R.id.ViewContainer, button));
        h.expect("custom SelectMediaLib " + name);
    }

    @Test
    public void moduleSelectionSendsSelectMediaLibAndOpensTheControlPanel() {
        module(R.id.movieBtn, "Movie");
        // On this panel the info button sends Menu, not Info.
        tap(h.view(R.id.contorlViewContainer, R.id.infoBtn));
        h.expect("nav Menu");
    }

    @Test
    public void oldStylePlaybackButtons() {
        module(R.id.movieBtn, "Movie");
        tap(h.view(R.id.ViewContainer, R.id.playbackTabBtn));
        View panel = h.fragment(R.id.contorlViewContainer, PlaybackControlView.class).getView();
        int[] buttons = {R.id.volumeUpBtn, R.id.volumeDownBtn, R.id.volumeBtn, R.id.toggleAudioBtn, R.id.toggleSubtitleBtn,
                R.id.playPauseBtn, R.id.stopBtn, R.id.prevMediaBtn, R.id.nextMediaBtn, R.id.rewindBtn, R.id.fastforawdBtn};
        // Each button sends one line, and the expected list follows the button order.
        for (int id : buttons)
            tap(panel.findViewById(id));
        h.expect("ac Volume Up", "ac Volume Down", "ac Mute", "nav SelectStream Language", "nav SelectStream Subtitle",
                "mc PlayPause", "mc Stop", "mc Previous", "mc Next", "mc Backward", "mc FastForward");
    }

    @Test
    public void theOldPlaybackPanelTakesItsLayoutListenerAwayWhenItGoes() {
        module(R.id.movieBtn, "Movie");
        View bar = h.activity.findViewById(R.id.bottomBar);
        // Counts the global layout listeners on the bottom bar's tree observer. Three round trips
        // between playback and navigation must leave the count where it began, so each playback
        // panel removes what it added.
        int before = layoutListeners(bar);
        for (int i = 0; i < 3; i++) {
            tap(h.view(R.id.ViewContainer, R.id.playbackTabBtn));
            h.fragment(R.id.contorlViewContainer, PlaybackControlView.class);
            tap(h.view(R.id.ViewContainer, R.id.navigationTabBtn));
            h.fragment(R.id.contorlViewContainer, MenuNavigationView.class);
        }
        assertEquals(before, layoutListeners(bar));
    }

    private static int layoutListeners(View v) {
        // Reads a private framework field by reflection, so this depends on the ViewTreeObserver
        // internals of the Android version Robolectric runs.
        Object listeners = ReflectionHelpers.getField(v.getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.<Integer>callInstanceMethod(listeners, "size");
    }

    @Test
    public void backAndMoreOptionsModulesReturnToModuleSelectionWhoseBackDisconnects() {
        module(R.id.videoBtn, "Video");
        // The Video module opens on the mouse panel, and Back from there returns to module
        // selection instead of disconnecting.
        h.fragment(R.id.contorlViewContainer, MouseControlView.class);
        h.activity.onBackPressed();
        h.fragment(R.id.ViewContainer, SelectModuleView.class);
        module(R.id.musicBtn, "Music");
        tap(h.activity.findViewById(R.id.moreBtn));
        tap(h.row(R.id.moreListView, h.activity.getString(R.string.modules)));
        h.fragment(R.id.ViewContainer, SelectModuleView.class);
        // Back on module selection is the step that disconnects and returns to scanning.
        h.activity.onBackPressed();
        h.expect("disconnect");
        h.fragment(R.id.ViewContainer, ScanningDeviceView.class);
    }
}
