/*
 * Reads and writes boolean switches in the private debug_settings preferences file; writes use
 * apply, so they reach disk later while reads in the same process see them at once.
 */
package com.zenrivio.debug;

import android.content.Context;

/**
 * Debug switches (debuglog_enabled, silent_restart, ...) kept in their own preferences file.
 */
public class DebugSettings {
    private static final String PREFS = "debug_settings";

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
