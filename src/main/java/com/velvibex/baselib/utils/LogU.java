/*
 * Wraps android.util.Log under one tag and drops every message unless the public switch isOpenLog
 * is set; only d and e accept format arguments.
 */
package com.velvibex.baselib.utils;

import android.util.Log;

/**
 * SDK log, printed only while isOpenLog is on.
 */
public class LogU {

    private static final String TAG = "MTS";

    /**
     * Off by default; any code can flip it at runtime.
     */
    public static boolean isOpenLog = false;

    private LogU() {
    }

    public static void d(String fmt, Object... args) {
        if (isOpenLog) {
            Log.d(TAG, format(fmt, args));
        }
    }

    public static void e(String fmt, Object... args) {
        if (isOpenLog) {
            Log.e(TAG, format(fmt, args));
        }
    }

    public static void i(String msg) {
        if (isOpenLog) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (isOpenLog) {
            Log.w(TAG, msg);
        }
    }

    // formatted only when arguments are given, so a lone message may hold '%'
    private static String format(String fmt, Object... args) {
        // Example: d("got %d", 5) prints "got 5", while d("100%") prints unchanged.
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
