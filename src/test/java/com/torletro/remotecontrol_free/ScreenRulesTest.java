package com.torletro.remotecontrol_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;

import com.torletro.customwidget.AutoResizeTextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rules beneath the screens: JSON and URL helpers, text fitting, the language fallback, the rate-prompt count. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)    // real text measuring for the fitting
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void jsonHelpersGiveNullEmptyOrText() throws Exception {
        JSONObject json = new JSONObject("{\"n\":null,\"d\":30,\"s\":\"DE\",\"a\":[\"x\",{\"k\":1},2],\"o\":{}}");
        assertNull(Utility.getJsonString(json, "n"));
        assertNull(Utility.getJsonString(json, "absent"));
        assertEquals("30", Utility.getJsonString(json, "d"));
        assertEquals("DE", Utility.getJsonString(json, "s"));
        assertEquals(0, Utility.getJsonArray(json, "absent").length());
        assertEquals(0, Utility.getJsonArray(json, "o").length());
        assertEquals(List.of("x", "{\"k\":1}", "2"), Utility.getStringListFromJsonArray(Utility.getJsonArray(json, "a")));
        assertEquals(List.of(), Utility.getStringListFromJsonArray((JSONArray) null));
    }

    @Test
    public void encodeURIComponentAsJavaScript() {
        assertEquals("a%20b%2Bc%26d%3D%2F%3F%23%C3%BC-_.!~*'()", Utility.encodeURIComponent("a b+c&d=/?#ü-_.!~*'()"));
        assertEquals("", Utility.encodeURIComponent(null));
    }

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
        assertEquals(100f, fitted("Go", 400, 200).getTextSize(), 0f);
        AutoResizeTextView v = fitted("Scanning for players on the network", 400, 200);
        assertTrue(v.getTextSize() < 100f && v.getTextSize() > 12f);
        assertTrue(v.getPaint().measureText(v.getText().toString()) <= 400);
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, v.getResources().getDisplayMetrics());
        assertEquals(min, fitted("Scanning for players on the network", 40, 200).getTextSize(), 0f);
    }

    @Test
    public void languageFallsBackToEnglishAndRatePromptShowsForFiveLaunches() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            assertEquals("fr_FR", a.mLanguageSet.checkLanguage());
            Locale.setDefault(Locale.CANADA_FRENCH);
            assertEquals("en_US", a.mLanguageSet.checkLanguage());
            Locale.setDefault(Locale.GERMAN);
            assertEquals("en_US", a.mLanguageSet.checkLanguage());
        } finally {
            Locale.setDefault(saved);
        }
        MainUtilCore core = a.getMainUtilCore();    // the launch counted once
        for (int launch = 2; launch <= 5; launch++)
            core.updateShowRateAPPCount();
        assertTrue(core.isEnableShowRateAPP());
        core.updateShowRateAPPCount();
        assertFalse(core.isEnableShowRateAPP());
    }
}
