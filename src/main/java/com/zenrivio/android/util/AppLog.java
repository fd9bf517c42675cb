package com.zenrivio.android.util;

import com.zenrivio.android.logging.Logger;

/**
 * Application log lines without a tag of their own.
 */
public final class AppLog {
    private static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void info(String message) {
        Logger.info(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Logger.error(TAG, message, e);
    }
}
