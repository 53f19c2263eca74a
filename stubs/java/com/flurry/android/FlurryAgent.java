package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * A plain stand-in for the Flurry analytics agent, not the real thing: it records nothing and
 * sends nothing anywhere; each call is only logged.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent(stand-in)";

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.i(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    public static void setReportLocation(boolean report) {
        Log.i(TAG, "setReportLocation " + report);
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init");
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "onStartSession");
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession");
    }
}
