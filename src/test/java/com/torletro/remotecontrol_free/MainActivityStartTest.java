/*
 * Checks that a MainActivity built with no saved preferences opens on the tutorial. After setup
 * the main looper is drained so that posted fragment work runs, and then both the current
 * controller and the pager view are checked.
 */
package com.torletro.remotecontrol_free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void firstLaunchShowsTutorial() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getCurrentFragCtrl() instanceof TutorialPageView);
        assertTrue(activity.findViewById(R.id.tutorialViewPager).isShown());
    }
}
