package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * Settings values as the screens show and store them.
 */
public final class PrefsHelper
{
    private PrefsHelper()
    {
    }

    /** The stored value as a field shows it: "" for none. */
    public static String resolveDisplayValue(Context context, String value)
    {
        return value == null ? "" : value;
    }

    public static void putValue(AppSettings settings, String key, String value)
    {
        settings.setString(key, value);
    }

    /** Turns the system's automatic sync back on; it no longer waits for a restore. */
    public static void enableMasterSync(AppSettings settings)
    {
        android.content.ContentResolver.setMasterSyncAutomatically(true);
        settings.setMasterSyncRestoreNeeded(false);
    }
}
