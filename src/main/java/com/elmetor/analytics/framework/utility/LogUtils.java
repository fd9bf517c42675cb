package com.elmetor.analytics.framework.utility;

import android.util.Log;

/**
 * Debug log of the analytics library.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void D(String tag, String message) {
        Log.d(tag, message);
    }
}
