package com.torletro.remotecontrol_free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PlayerStandIn;

/** Shared steps of the Remote* tests: stand-in players, MainActivity on the scanning view, waits and touches. */
class RemoteHarness {
    /** PreferencesManager's file. */
    static final String PREFS_FILE = "POWERDVDREMOTE_SETTING";
    static final String NAME = "Stand-in PC Player";
    private static final long TIMEOUT_MS = 30000;

    PlayerStandIn player;
    MainActivity activity;
    private ActivityController<MainActivity> mController;
    private int mMark;

    /** Starts a stand-in player on free loopback ports with the options given, and points the phone's M-SEARCH at it. */
    PlayerStandIn start(String... options) throws Exception {
        List<String> all = new ArrayList<>(List.of("--ssdp-port", "0", "--http-port", "0"));
        all.addAll(List.of(options));
        player = new PlayerStandIn(all.toArray(new String[0]));
        player.start();
        System.setProperty("ssdp.search.address", "127.0.0.1:" + player.getSsdpPort());
        mMark = 0;
        return player;
    }

    /** Launches MainActivity past the tutorial with Wi-Fi on, so it scans. */
    MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean("FirstLaunch", false).putBoolean("FirstTutorialGuide", false)
                .putBoolean("FirstLaunchNavigationCtrl", false).putBoolean("FirstLaunchPlaybackCtrl", false).commit();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = mController.get();
    }

    /** Launches, taps the player in the device list and waits for the control panel. */
    MainActivity connect() {
        launch();
        tap(row(R.id.deviceListView, NAME));
        view(R.id.contorlViewContainer, R.id.menuNavigateGestureView);
        return activity;
    }

    /** Leaves the app (the activity is destroyed). */
    void leave() {
        if (mController == null)
            return;
        activity.getUPnPServiceHelper().stop();
        mController.pause().stop().destroy();
        idle();
        mController = null;
    }

    void stop(PlayerStandIn... players) {
        leave();
        for (PlayerStandIn p : players)
            if (p != null)
                p.stop();
        System.setProperty("ssdp.search.address", "127.0.0.1:1900");
    }

    // ------------------ waiting

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Idles the main looper until the condition holds; worker threads go on meanwhile. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TIMEOUT_MS * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end)
                fail("timed out waiting for " + what + "; player log: " + (player == null ? "-" : player.log()));
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    <T> T waitFor(String what, Supplier<T> value) {
        Object[] found = new Object[1];
        waitFor(what, () -> (found[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) found[0];
        return t;
    }

    /** The player's log since the last expect. */
    List<String> news() {
        List<String> log = new ArrayList<>(player.log());
        return log.subList(Math.min(mMark, log.size()), log.size());
    }

    /** Waits until each line (or, ending in "*", a line so starting) came into the player's log since the last call, in any order. */
    void expect(String... lines) {
        waitFor(Arrays.toString(lines), () -> {
            List<String> news = news();
            for (String line : lines)
                if (news.stream().noneMatch(l -> line.endsWith("*") ? l.startsWith(line.substring(0, line.length() - 1)) : l.equals(line)))
                    return false;
            return true;
        });
        mMark = player.log().size();
    }

    /** Lets the player's log settle and forgets it. */
    void skipLog() {
        mMark = player.log().size();
    }

    // ------------------ finding and touching views

    /** Waits for the fragment shown in the container to be of the class given, with its view on screen. */
    <T extends Fragment> T fragment(int containerId, Class<T> type) {
        return waitFor(type.getSimpleName(), () -> {
            Fragment f = activity.getFragmentManager().findFragmentById(containerId);
            return type.isInstance(f) && f.isVisible() ? type.cast(f) : null;
        });
    }

    /** Waits for the view with this id inside the fragment shown in the container. */
    <T extends View> T view(int containerId, int id) {
        return waitFor("view " + id, () -> {
            Fragment f = activity.getFragmentManager().findFragmentById(containerId);
            return f == null || !f.isVisible() ? null : f.getView().<T>findViewById(id);
        });
    }

    /** Waits for the row of the list (by id, in the activity) that shows the text. */
    View row(int listId, String text) {
        return waitFor("row \"" + text + "\"", () -> {
            ListView list = activity.findViewById(listId);
            ListAdapter adapter = list == null ? null : list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                if (withText(row, text) != null)
                    return row;
            }
            return null;
        });
    }

    /** The view (or a child) whose text is the text given, or null. */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    /** A touch event; xy holds x, y of each pointer down. */
    static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One touch event; xy holds x, y of each pointer down. */
    static void touch(View v, int action, float... xy) {
        MotionEvent e = event(action, xy);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A one-finger drag from (x, y) in steps of (dx, dy), then lift. */
    static void drag(View v, float x, float y, float dx, float dy, int steps) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++)
            touch(v, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
        touch(v, MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy);
        idle();
    }

    static void tapTouch(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_UP, 100, 100);
        idle();
    }
}
