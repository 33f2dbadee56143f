// Plain stand-in for the Crashlytics crash-report service (not rebuilt): it logs what it is given.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics implements Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public static void logException(Throwable e) {
        Log.i(TAG, "logException: " + e);
    }
}
