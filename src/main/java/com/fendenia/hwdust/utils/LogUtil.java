/*
 * Writes error-level messages to the Android log under one fixed tag.
 */
package com.fendenia.hwdust.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "hwdust";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
