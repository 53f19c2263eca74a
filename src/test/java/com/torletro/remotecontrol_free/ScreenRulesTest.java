/*
 * Checks rules that need no connected player. These are how Utility turns JSON values into null,
 * empty or text and percent-encodes a URI component, how AutoResizeTextView shrinks one line of
 * text to its box down to a floor, how the AutoSize layouts keep or scale child layout params, and
 * how the language check and the rate-prompt count behave. Most tests build views directly on the
 * application context, and only the last one sets up a MainActivity. The class-wide native
 * graphics mode gives real text widths, which the fitting test depends on.
 */
package com.torletro.remotecontrol_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torletro.customwidget.AutoResizeTextView;
import com.torletro.customwidget.AutoSizeFrameLayout;
import com.torletro.customwidget.AutoSizeLinearLayout;
import com.torletro.customwidget.AutoSizeRelativeLayout;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Rules beneath the screens: JSON and URL helpers, text fitting, the language fallback, the rate-prompt count. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)    // real text measuring for the fitting
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void jsonHelpersGiveNullEmptyOrText() throws Exception {
        // One object covers every case: a JSON null, a number, a string, a mixed array and an
        // empty object.
        JSONObject json = new JSONObject("{\"n\":null,\"d\":30,\"s\":\"DE\",\"a\":[\"x\",{\"k\":1},2],\"o\":{}}");
        // A JSON null reads as null just like a missing key, and the number 30 comes back as the
        // text "30".
        assertNull(Utility.getJsonString(json, "n"));
        assertNull(Utility.getJsonString(json, "absent"));
        assertEquals("30", Utility.getJsonString(json, "d"));
        assertEquals("DE", Utility.getJsonString(json, "s"));
        // A missing key and a value that is not an array both give an empty array rather than
        // null.
        assertEquals(0, Utility.getJsonArray(json, "absent").length());
        assertEquals(0, Utility.getJsonArray(json, "o").length());
        // Each element becomes text: an object becomes its compact JSON and a number its digits. A
        // null array gives an empty list.
        assertEquals(List.of("x", "{\"k\":1}", "2"), Utility.getStringListFromJsonArray(Utility.getJsonArray(json, "a")));
        assertEquals(List.of(), Utility.getStringListFromJsonArray((JSONArray) null));
    }

    @Test
    public void encodeURIComponentAsJavaScript() {
        // Matches JavaScript's encodeURIComponent. A space becomes %20 rather than +, reserved
        // characters are escaped, ü becomes its two UTF-8 bytes, and -_.!~*'() stay as they are.
        // Null gives an empty string.
        assertEquals("a%20b%2Bc%26d%3D%2F%3F%23%C3%BC-_.!~*'()", Utility.encodeURIComponent("a b+c&d=/?#ü-_.!~*'()"));
        assertEquals("", Utility.encodeURIComponent(null));
    }

    /**
     * Starts the view at 100 px on one line, then runs an exact measure and layout so the view
     * fits its text to width by height before the size is read.
     */
    private static AutoResizeTextView fitted(String text, int width, int height) {
        AutoResizeTextView v = new AutoResizeTextView(RuntimeEnvironment.getApplication(), null);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
        v.setMaxLines(1);
        v.setText(text);
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
        return v;
    }

    @Test
    public void textShrinksToFitButNotBelowTheMinimum() {
        // A short word fits at full size, so 100 px is kept.
        assertEquals(100f, fitted("Go", 400, 200).getTextSize(), 0f);
        // A long sentence in 400 px drops below 100 but stays above 12, and the shrunk text
        // measures within the width.
        AutoResizeTextView v = fitted("Scanning for players on the network", 400, 200);
        assertTrue(v.getTextSize() < 100f && v.getTextSize() > 12f);
        assertTrue(v.getPaint().measureText(v.getText().toString()) <= 400);
        // In 40 px no size fits, so the text size stops exactly at 12 sp converted to pixels for
        // this display.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, v.getResources().getDisplayMetrics());
        assertEquals(min, fitted("Scanning for players on the network", 40, 200).getTextSize(), 0f);
    }

    @Test
    public void autoSizeLayoutsKeepParamsGivenFromCode() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(100, 50, Gravity.BOTTOM);
        frame.setMargins(1, 2, 3, 4);
        ViewGroup.MarginLayoutParams kept = added(new AutoSizeFrameLayout(context), frame);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) kept).gravity);
        assertSizeAndMargins(kept);

        LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(100, 50, 2f);
        linear.gravity = Gravity.CENTER;
        linear.setMargins(1, 2, 3, 4);
        kept = added(new AutoSizeLinearLayout(context), linear);
        assertEquals(2f, ((LinearLayout.LayoutParams) kept).weight, 0f);
        assertEquals(Gravity.CENTER, ((LinearLayout.LayoutParams) kept).gravity);
        assertSizeAndMargins(kept);

        RelativeLayout.LayoutParams relative = new RelativeLayout.LayoutParams(100, 50);
        relative.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relative.setMargins(1, 2, 3, 4);
        kept = added(new AutoSizeRelativeLayout(context), relative);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) kept).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertSizeAndMargins(kept);
    }

    /**
     * Adds a plain child with the given params and returns the params the child actually holds,
     * which the layout may have replaced.
     */
    private static ViewGroup.MarginLayoutParams added(ViewGroup parent, ViewGroup.LayoutParams params) {
        View child = new View(parent.getContext());
        parent.addView(child, params);
        return (ViewGroup.MarginLayoutParams) child.getLayoutParams();
    }

    private static void assertSizeAndMargins(ViewGroup.MarginLayoutParams p) {
        // A single string comparison shows every field at once when it fails.
        assertEquals("100x50 1,2,3,4", p.width + "x" + p.height + " " + p.leftMargin + "," + p.topMargin + "," + p.rightMargin + "," + p.bottomMargin);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void autoSizeLayoutsScaleInLandscapeWithADesignHeight() {
        // 640 dp snaps to 600, 600 / 300 = 2; the height falls back to 320, 320 / 160 = 2.
        android.content.Context context = RuntimeEnvironment.getApplication();
        // sourceWDP and sourceHDP give the design size that the layouts scale from.
        AttributeSet design = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sourceWDP, "300").addAttribute(R.attr.sourceHDP, "160").build();
        AttributeSet child = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "100px").addAttribute(android.R.attr.layout_height, "50px").build();
        // Each layout type must scale the same 100x50 px child to 200x100. The class name in the
        // message tells which one failed.
        ViewGroup.LayoutParams[] scaled = {
                new AutoSizeFrameLayout(context, design).generateLayoutParams(child),
                new AutoSizeLinearLayout(context, design).generateLayoutParams(child),
                new AutoSizeRelativeLayout(context, design).generateLayoutParams(child) };
        for (ViewGroup.LayoutParams p : scaled)
            assertEquals(p.getClass().getName(), "200x100", p.width + "x" + p.height);
    }

    @Test
    public void languageFallsBackToEnglishAndRatePromptShowsForFiveLaunches() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default locale is global to the JVM, so it is restored in finally for the tests that
        // follow.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            // fr_FR is kept, but fr_CA and plain German both fall back to en_US, so a match needs
            // the country as well as the language.
            assertEquals("fr_FR", a.mLanguageSet.checkLanguage());
            Locale.setDefault(Locale.CANADA_FRENCH);
            assertEquals("en_US", a.mLanguageSet.checkLanguage());
            Locale.setDefault(Locale.GERMAN);
            assertEquals("en_US", a.mLanguageSet.checkLanguage());
        } finally {
            Locale.setDefault(saved);
        }
        MainUtilCore core = a.getMainUtilCore();    // the launch counted once
        // Counts two to five bring the total to five and the prompt is still enabled. The sixth
        // count turns it off.
        for (int launch = 2; launch <= 5; launch++)
            core.updateShowRateAPPCount();
        assertTrue(core.isEnableShowRateAPP());
        core.updateShowRateAPPCount();
        assertFalse(core.isEnableShowRateAPP());
    }
}
