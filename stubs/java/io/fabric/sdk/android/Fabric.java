package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * A plain stand-in for the Fabric SDK entry point, not the real thing: it starts no kit and sends
 * nothing anywhere; it only logs the call.
 */
public class Fabric {
    private static final String TAG = "Fabric(stand-in)";

    public static void with(Context context, Crashlytics... kits) {
        Log.i(TAG, "with: " + kits.length + " kit(s), nothing started");
    }
}
