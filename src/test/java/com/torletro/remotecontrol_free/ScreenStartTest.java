/*
 * Launches MainActivity fresh in each test and checks what start-up shows. Depending on the two
 * first-run flags in shared preferences, that is either the tutorial or the scanning screen. The
 * tests also cover the GDPR page's policy web view, tutorial paging and links, and a tutorial
 * rebuilt after detach or a locale change. Wi-Fi is turned off before every test, so reaching
 * scanning sends no network traffic. The static prefs() and opened() are shared with the other
 * screen tests, and the local launch() and tap() idle the main looper so posted work finishes
 * before assertions.
 */
package com.torletro.remotecontrol_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start-up order, the GDPR page's policy link and Back, the tutorial, the bottom-bar link, a locale change (J1-J7, J27, J30). */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    /**
     * Kept so a test can drive lifecycle calls after launch, such as a configuration change.
     */
    private ActivityController<MainActivity> mController;

    /** Wi-Fi off: where a test reaches scanning it stops at the no-Wi-Fi panel and sends no M-SEARCH. */
    @Before
    public void wifiOff() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    }

    /**
     * Reads the harness's preferences file through the application, so it works before any
     * activity exists.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RemoteHarness.PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** The next activity the app started is ACTION_VIEW of the URL. */
    static void opened(String url) {
        // Pops the next started activity, so each call checks exactly one intent in start order.
        // If none was started it returns null and the test fails.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    private MainActivity launch() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs create through resume, and idling then runs the work the activity posted
        // during start-up.
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    private static void tap(MainActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A dot counts as on when its image was created from the selected-dot drawable.
     */
    private static boolean dotOn(MainActivity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.tutorial__pagedot_p;
    }

    @Test
    public void afterTheTutorialTheAppStartsScanningAndTheBottomBarLinkOpensTheWebsite() {
        // Both flags false marks the tutorial as seen, so launch goes straight to scanning.
        prefs().edit().putBoolean("FirstLaunch", false).putBoolean("FirstTutorialGuide", false).commit();
        MainActivity a = launch();
        assertTrue(a.getCurrentFragCtrl() instanceof ScanningDeviceView);
        tap(a, R.id.bottomBarText);
        opened(a.getString(R.string.clwebsite));
    }

    @Test
    public void gdprLinkOpensThePolicyInTheWebViewAndBackClosesItThenLeaves() {
        // Default preferences show the tutorial first, so the GDPR page is opened directly.
        MainActivity a = launch();
        a.changeView(ViewIDConstant.VIEWID_GDPR);
        shadowOf(Looper.getMainLooper()).idle();
        Spanned text = (Spanned) ((TextView) a.findViewById(R.id.tvGDPRDescription)).getText();
        // The description must hold exactly one link. Clicking it shows the hidden web view with
        // JavaScript and zoom on, and loads the policy URL with the product code URI-encoded.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        WebView web = a.findViewById(R.id.wvGDPR);
        assertEquals(View.GONE, web.getVisibility());
        links[0].onClick(a.findViewById(R.id.tvGDPRDescription));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getBuiltInZoomControls());
        assertEquals("https://www.vendor.example/prog/ap/privacy-redirect.jsp?LANGUAGE=ENU&Product=" + Uri.encode(GDPRHelper.POWERDVD_REMOTE),
                shadowOf(web).getLastLoadedUrl());
        // The first Back hides the web view and blanks it without leaving. Only the second Back
        // finishes the activity.
        a.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tutorialPagesDotsLinksAndBack() {
        // A first launch shows all four pages, starting on the first dot, with the bottom link
        // hidden until the third page.
        MainActivity a = launch();
        ViewPager pager = a.findViewById(R.id.tutorialViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(dotOn(a, R.id.dot1));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.textTutorialLink).getVisibility());
        pager.setCurrentItem(1);
        assertTrue(dotOn(a, R.id.dot2) && !dotOn(a, R.id.dot1));
        tap(a, R.id.tutorialText1_4);
        opened("https://www.vendor.example/products/player");
        pager.setCurrentItem(2);
        assertTrue(dotOn(a, R.id.dot3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textTutorialLink).getVisibility());
        tap(a, R.id.textTutorialLink);
        opened(a.getString(R.string.learn_more_website));
        // Back steps the pager one page back, and Back on the first page finishes the activity.
        a.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theTutorialBuildsItsPagesAgainWhenItsViewIsCreatedAgain() {
        MainActivity a = launch();
        TutorialPageView tutorial = (TutorialPageView) a.getCurrentFragCtrl();
        // Detaching and reattaching makes the fragment build its view again. With the flag set,
        // the rebuilt pager has three pages and no logo title, yet the first page's link still
        // works.
        a.getFragmentManager().beginTransaction().detach(tutorial).commitNow();
        a.getViewConfigHelper().tutorialPageHideWelcome = true;     // as the no-player panel's learn-more link sets it
        a.getFragmentManager().beginTransaction().attach(tutorial).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) a.findViewById(R.id.tutorialViewPager)).getAdapter().getCount());
        assertNull(a.findViewById(R.id.logoTitle));
        tap(a, R.id.tutorialText1_4);
        opened("https://www.vendor.example/products/player");
    }

    @Test
    public void skipAndStartGoToScanningAndAreRemembered() {
        // Skip clears both flags. Resetting either flag alone brings the tutorial back on the next
        // launch, and Start on the last page clears both again.
        tap(launch(), R.id.textSkipLink);
        assertTrue(mController.get().getCurrentFragCtrl() instanceof ScanningDeviceView);
        assertFalse(prefs().getBoolean("FirstLaunch", true) || prefs().getBoolean("FirstTutorialGuide", true));

        prefs().edit().putBoolean("FirstTutorialGuide", true).commit();    // one flag still set: tutorial again
        MainActivity a = launch();
        ((ViewPager) a.findViewById(R.id.tutorialViewPager)).setCurrentItem(3);
        // Idling lets the page change settle before Start is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(a, R.id.btnStart);
        assertTrue(a.getCurrentFragCtrl() instanceof ScanningDeviceView);
        assertFalse(prefs().getBoolean("FirstLaunch", true) || prefs().getBoolean("FirstTutorialGuide", true));
    }

    @Test
    public void localeChangeRebuildsTheTutorialOnTheSamePage() {
        MainActivity a = launch();
        ((ViewPager) a.findViewById(R.id.tutorialViewPager)).setCurrentItem(2);
        // Kept to show that the locale change replaced the fragment instead of reusing it.
        FragmentControl before = a.getCurrentFragCtrl();
        Configuration config = new Configuration(a.getResources().getConfiguration());
        config.setLocale(Locale.JAPAN);
        // The locale change goes through the controller so the activity handles it. The rebuilt
        // tutorial opens on the page that was showing, page 2, with the third dot on.
        mController.configurationChange(config);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getCurrentFragCtrl() instanceof TutorialPageView);
        assertNotSame(before, a.getCurrentFragCtrl());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.tutorialViewPager)).getCurrentItem());
        assertTrue(dotOn(a, R.id.dot3));
    }
}
