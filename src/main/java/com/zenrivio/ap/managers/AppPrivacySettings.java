package com.zenrivio.ap.managers;

import android.content.Context;
import android.content.SharedPreferences;

/** The app privacy screen settings. */
public class AppPrivacySettings {
    private static AppPrivacySettings instance;
    private final SharedPreferences prefs;

    private AppPrivacySettings(Context context) {
        prefs = context.getSharedPreferences("ap_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppPrivacySettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrivacySettings(context.getApplicationContext());
        }
        return instance;
    }

    public void setShowReminder(boolean show) {
        prefs.edit().putBoolean("show_reminder", show).apply();
    }

    void clear() {
        prefs.edit().clear().apply();
    }
}
