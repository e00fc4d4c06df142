package com.zalroria.boomerang.util;

import android.util.Log;

import com.zalroria.boomerang.App;

/**
 * Debug logging that is written only in debug builds (App.DEBUG).
 */
public class AppLogger {

    private static final String TAG = "B4A";

    public static void logDebug(String message) {
        if (App.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
