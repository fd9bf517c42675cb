package com.zenrivio.vsm.storage;

import android.content.Context;

/**
 * The scan feature's preferences (the vsm.prefs storage of PrefsReader) by static calls.
 */
public final class VsmPreferences {

    private VsmPreferences() {
    }

    /** Reads a flag stored as a boolean or as its text ("true"). */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        try {
            return PrefsReader.getInstance(context).getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return Boolean.parseBoolean(PrefsReader.getInstance(context).getString(key, null));
        }
    }

    public static int getInt(Context context, String key, int defValue) {
        return PrefsReader.getInstance(context).getInt(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        PrefsReader.getInstance(context).transaction().putString(key, value).commit();
    }

    public static void clear(Context context) {
        PrefsReader.getInstance(context).transaction().clear().commit();
    }
}
