package com.torletro.remotecontrol_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PrivacyServerStandIn;

/**
 * J1-J3 GDPR start-up against the privacy server stand-in, device in Germany. The privacy host names
 * reach it through surefire's -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class GdprStandInTest {

    /**
     * Null until serve runs; tearDown stops it only in that case.
     */
    private PrivacyServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        // The start Robolectric made had no stand-in: its fetches are refused at once; wait them out.
        App.getInstance().getGDPRHelper().shouldShowGDPRPolicy();
        // Cleared after the wait, so nothing that first start stored carries into the test.
        forgetPreferences();
    }

    @After
    public void tearDown() throws Exception {
        if (mServer != null)
            mServer.stop();
        forgetPreferences();
    }

    /** GDPRPreference keeps its instance in a static, which outlives the test's context. */
    private static void forgetPreferences() throws Exception {
        Field f = GDPRPreference.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void serve(String... options) throws Exception {
        String keys = new File(System.getProperty("javax.net.ssl.trustStore")).getParent();
        mServer = new PrivacyServerStandIn(options);
        mServer.set("--keys", keys);
        mServer.start();
    }

    /** A later start of the app (same preferences): a new GDPRHelper fetches what is due, then the launcher activity. */
    private static MainActivity start() throws Exception {
        // The old helper is dropped so that onCreate runs with none, as in a new process, while
        // stored preferences are kept.
        Field f = App.class.getDeclaredField("mGDPRHelper");
        f.setAccessible(true);
        f.set(App.getInstance(), null);
        App.getInstance().onCreate();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment page(MainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.ViewContainer);
    }

    private void agree(MainActivity a) {
        a.findViewById(R.id.btnAgreeContinue).performClick();
        // Idling the main looper runs whatever the click posted before the caller checks which
        // page is shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listedCountryShowsPageUntilAgreed() throws Exception {
        // DE is listed and nothing has been agreed yet, so the first start shows the policy page
        // without the update notice; after agreeing, both this activity and a later start show the
        // tutorial.
        serve("--countries", "FR,DE", "--modified", "2024/05/01");
        MainActivity a = start();
        assertTrue(page(a) instanceof GDPRPageView);
        assertEquals(View.GONE, a.findViewById(R.id.tvGDPRDescriptionUpdate).getVisibility());
        agree(a);
        assertTrue(page(a) instanceof TutorialPageView);
        assertTrue(page(start()) instanceof TutorialPageView);
    }

    @Test
    public void newerPolicyDateShowsUpdatePageUntilAgreedAgain() throws Exception {
        // Acceptance on 2023/01/10 comes after the served 2023/01/01, so the first start goes
        // straight to the tutorial. With refresh days at 0 the next start asks again and sees
        // 2024/05/01, which is later than the acceptance, so the page returns with the update
        // notice.
        GDPRPreference.getInstance(App.getInstance()).setCDPRPolicyAcceptTime("2023/01/10");
        serve("--countries", "DE", "--modified", "2023/01/01", "--refresh-days", "0");
        assertTrue(page(start()) instanceof TutorialPageView);
        mServer.set("--modified", "2024/05/01");
        MainActivity a = start();
        assertTrue(page(a) instanceof GDPRPageView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvGDPRDescriptionUpdate).getVisibility());
        agree(a);
        assertTrue(page(start()) instanceof TutorialPageView);
    }

    @Test
    public void unlistedCountryNoPageAndNoRequestBeforeDue() throws Exception {
        // With a 30-day refresh, the second start adds no request, so the count stays at the two
        // GETs the first start made.
        serve("--countries", "FR,IT", "--refresh-days", "30");
        assertTrue(page(start()) instanceof TutorialPageView);
        start();
        assertEquals(2, mServer.log().stream().filter(l -> l.startsWith("GET ")).count());
    }

    @Test
    public void serverDownOrBadAnswerLeavesDefaultOrStoredList() throws Exception {
        assertTrue(page(start()) instanceof GDPRPageView);    // down: the default list has DE
        // Once the server answers, its FR-only list replaces the default one, so DE no longer
        // brings up the page.
        serve("--countries", "FR", "--refresh-days", "0");
        assertTrue(page(start()) instanceof TutorialPageView);
        mServer.set("--status", "503");
        assertTrue(page(start()) instanceof TutorialPageView);    // the stored list still decides
    }
}
