package com.torbenex.lib_common.utils;

import android.util.Log;

/**
 * Logcat wrapper used across the app under one tag.
 */
public class LogUtils {

    private static final String TAG = "attendance";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
