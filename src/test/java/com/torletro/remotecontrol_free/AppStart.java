package com.torletro.remotecontrol_free;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.MediaStoreStandIn;
import standin.PlayerStandIn;
import standin.PrivacyServerStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as Android would start it: App from the manifest, then
 * MainActivity. Prints what the screen shows (visible views by id name and text, open dialogs,
 * toasts) at start and on every change, until Enter is pressed, or after -Dappstart.seconds=N
 * (env APPSTART_SECONDS). Without a time limit, closed stdin also ends it. -Dappstart.log=true
 * copies the app's log to stderr. Not named like a test, so Surefire skips it; started by ./start.
 * Native graphics, so text is measured and fitted as on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)    // the privacy stand-in starts before Robolectric would install Conscrypt: JDK TLS on both ends
public class AppStart {

    private static final List<AutoCloseable> sStandIns = new ArrayList<AutoCloseable>();
    private static volatile boolean sStop = false;

    /** The one place where stand-ins the app talks to are started; each is stopped at the end. */
    private static void startStandIns() throws Exception {
        // Privacy server: ./start maps its host names to 127.0.0.1 (jdk.net.hosts.file) and trusts its certificate.
        PrivacyServerStandIn privacy = new PrivacyServerStandIn("--keys", new File(System.getProperty("javax.net.ssl.trustStore")).getParent());
        privacy.start();
        sStandIns.add(privacy::stop);
        // PC player: the app's M-SEARCH goes to the stand-in's SSDP port (ssdp.search.address), not the SSDP group.
        PlayerStandIn player = new PlayerStandIn("--ssdp-port", "0", "--http-port", "0");
        player.start();
        System.setProperty("ssdp.search.address", "127.0.0.1:" + player.getSsdpPort());
        sStandIns.add(player::stop);
    }

    @BeforeClass
    public static void beforeApp() throws Exception {
        startStandIns();
        if (Boolean.getBoolean("appstart.log")) {
            ShadowLog.stream = System.err;
        }
    }

    @Test
    public void run() throws Exception {
        String seconds = System.getProperty("appstart.seconds", System.getenv("APPSTART_SECONDS"));
        final boolean timed = seconds != null && !seconds.isEmpty();

        Thread stdin = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int c;
                    while ((c = System.in.read()) != -1 && c != '\n') {
                    }
                    if (c == '\n' || !timed) {
                        sStop = true;
                    }
                } catch (Exception e) {
                    sStop = !timed;
                }
            }
        });
        stdin.setDaemon(true);
        stdin.start();

        MediaStoreStandIn.register();    // the phone's media, from ./media or -Dstandin.media.dir
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String shown = "";
        int toasts = 0;
        long last = System.currentTimeMillis();
        // The time limit counts from here, after start-up; the first screen is always shown.
        long end = timed ? last + (long) (Double.parseDouble(seconds) * 1000) : Long.MAX_VALUE;
        do {
            long now = System.currentTimeMillis();
            // The looper clock follows real time, so delayed posts fire as on a device.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            String screen = describeScreen(controller.get());
            if (!screen.equals(shown)) {
                System.out.println("---- screen\n" + screen);
                shown = screen;
            }
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("---- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            Thread.sleep(50);
        } while (!sStop && System.currentTimeMillis() < end);
        controller.pause().stop().destroy();
        for (int i = sStandIns.size() - 1; i >= 0; i--) {
            sStandIns.get(i).close();
        }
    }

    static String describeScreen(MainActivity activity) {
        StringBuilder sb = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "", sb);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                sb.append("dialog ").append(d.getClass().getSimpleName()).append('\n');
                describe(d.getWindow().getDecorView(), "  ", sb);
            }
        }
        return sb.toString();
    }

    /** One line per visible, on-screen view that has an id or text; children indented. */
    private static void describe(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String text = (v instanceof TextView) ? ((TextView) v).getText().toString().replace("\n", "\\n") : "";
        String childIndent = indent;
        if (v.getId() != View.NO_ID || !text.isEmpty()) {
            sb.append(indent).append(idName(v));
            if (!text.isEmpty()) {
                sb.append(" \"").append(text).append('"');
            }
            sb.append('\n');
            childIndent = indent + "  ";
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), childIndent, sb);
            }
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return v.getClass().getSimpleName();
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(v.getId());
        }
    }
}
