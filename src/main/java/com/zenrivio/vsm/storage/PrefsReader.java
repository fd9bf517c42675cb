/*
 * Gives the scan feature one shared preference store named vsm.prefs, created on first use and
 * bound to the application context; the static getters read through that single instance.
 */
package com.zenrivio.vsm.storage;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The virus scan part's preferences (on-access scan switches, scan profile, ...), a storage item
 * of the app's storage.
 */
public class PrefsReader extends ContextPrefStorage {
    public static final String NAME = "vsm.prefs";
    private static PrefsReader instance;

    public PrefsReader(Context context) {
        super(context, NAME);
    }

    public static synchronized PrefsReader getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to the activity or service that first asked for it.
            instance = new PrefsReader(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getInstance(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return getInstance(context).getString(key, defValue);
    }
}
