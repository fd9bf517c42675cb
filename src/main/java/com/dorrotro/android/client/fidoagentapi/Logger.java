/*
 * Passes each call straight to android.util.Log at the level of the same name, with the tag and
 * message unchanged and an optional throwable for warnings and errors.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.util.Log;

/**
 * The client SDK's log, written to the Android log.
 */
public final class Logger {
    /**
     * No instances are made, since every method is static.
     */
    private Logger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
