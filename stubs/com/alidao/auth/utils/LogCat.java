/*
 * Stand-in for the LogCat helper of an outside library (not served): writes a warning to the Android log.
 */
package com.alidao.auth.utils;

import android.util.Log;

public class LogCat {
    private static final String TAG = "LogCat";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
