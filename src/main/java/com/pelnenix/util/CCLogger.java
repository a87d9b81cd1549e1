/*
 * Passes error lines with their tag straight to Log.e.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log.
 */
public class CCLogger {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
