package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * The app's settings, kept in the "settings.store" preferences.
 */
public class SettingsStore {
    private static SettingsStore sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SettingsStore(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences("settings.store", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new SettingsStore(app);
        }
        return sInstance;
    }

    /** The configuration that the app runs with, made from the system's. */
    public Configuration updateConfiguration(Configuration newConfig) {
        return new Configuration(newConfig);
    }
}
