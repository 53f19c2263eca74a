/*
 * Tests HufActivity's inner bridge classes on an activity that is built but never set up.
 * RecordingHufActivity overrides the two methods that call into the page, so each call is kept as
 * a string in a list, and every assertion compares those strings. The request test runs a local
 * HTTP server and polls the list until both callbacks arrive. The gesture test switches the
 * default locale and restores it afterwards.
 */
package com.torletro.remotecontrol_free;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/** HufActivity's JavaScript bridge (HufPalCore, WebRuntime), with the calls into the page recorded instead. */
@RunWith(RobolectricTestRunner.class)
public class HufActivityTest {

    public static class RecordingHufActivity extends HufActivity {
        /**
         * Callbacks may be added while the test thread polls the size, so a concurrent list is
         * used.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void CallToJS(String func, String arg) {
            calls.add(func + "(" + arg + ")");
        }

        @Override
        public void CallJSFunction(String func, String[] params) {
            // No separator is put between the name and the first parameter, so the first parameter
            // runs straight onto the name, as in the expected callback strings below.
            calls.add(func + String.join(",", params));
        }
    }

    /**
     * Built without setup, so no lifecycle method runs; the tests only need the instance to create
     * the inner classes.
     */
    private final RecordingHufActivity mActivity = Robolectric.buildActivity(RecordingHufActivity.class).get();

    @Test
    public void twoRequestsAtOnceBothReportBack() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getAddress; the
        // cached pool lets both requests be handled at once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                // Each answer is held for 300 ms, so the second request goes out while the first
                // is still open.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = "ok".getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            HufActivity.HufPalCore core = mActivity.new HufPalCore(mActivity, null);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            core.sendXmlHttpRequest(1, url + "a", "GET", "", "", "{}");
            core.sendXmlHttpRequest(2, url + "b", "GET", "", "", "{}");
            // Waits at most 10 s for both callbacks; if one is missing, the assertions print the
            // calls that were recorded.
            long end = System.currentTimeMillis() + 10000;
            while (mActivity.calls.size() < 2 && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertTrue(mActivity.calls.toString(), mActivity.calls.contains("huf.pal._httpCallback1,200,ok"));
            assertTrue(mActivity.calls.toString(), mActivity.calls.contains("huf.pal._httpCallback2,200,ok"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theDeviceIdIsTheSameOnEveryCall() {
        // Granted before the first call, so both calls run with the same permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HufActivity.HufPalCore core = mActivity.new HufPalCore(mActivity, null);
        String first = core.getDeviceID();
        assertEquals(first, core.getDeviceID());
    }

    @Test
    public void gestureValuesReachThePageWithAPointInACommaLocale() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, yet the expected text has 1.500000 and
        // 90.000000, so the values must be written with a point whatever the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            mActivity.new WebRuntime(mActivity, mActivity).detectGesture(1, 1.5f, 90f);
        } finally {
            // Restored in finally, so a failing call does not leave the German locale set for
            // later tests.
            Locale.setDefault(locale);
        }
        assertEquals(List.of("HUFPALNATIVECALLBACK('_onGesture', 'gesturechange', 1.500000, 90.000000)"), mActivity.calls);
    }
}
