/*
 * Static helpers for random GUIDs, wall-clock milliseconds, and single string values in private
 * SharedPreferences files.
 */
package com.elmetor.analytics.framework.utility;

import android.content.Context;

import java.util.UUID;

/**
 * Small helpers of the analytics library.
 */
public final class Utility {
    private Utility() {
    }

    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getStringDataFromSharedPref(Context context, String file, String key) {
        // Returns null when the file or the key does not exist.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveStringDataFromSharedPref(Context context, String file, String key, String value) {
        // apply writes asynchronously, yet getStringDataFromSharedPref sees the new value at once.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
