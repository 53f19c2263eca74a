package com.crashlytics.android;

/**
 * A plain stand-in for the Crashlytics crash-report kit, not the real thing: it collects and sends
 * nothing anywhere. It only lets Fabric.with(context, new Crashlytics()) compile and run.
 */
public class Crashlytics {
}
