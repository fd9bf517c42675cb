package com.zenrivio.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's default preferences.
 */
public final class PreferenceReader {
    private PreferenceReader() {
    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /** A string of the default preferences; when none is kept, the app's string resource of that name. */
    public static String getString(Context context, String key) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        return value != null ? value : com.zenrivio.resources.ResourceStrings.getString(context, key);
    }
}
