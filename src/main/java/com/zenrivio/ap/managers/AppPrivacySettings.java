/*
 * Stores the app privacy screen's flags in the private ap_settings preferences, through one shared
 * instance built on the application context.
 */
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

    /**
     * The application context is kept, so the singleton holds no activity.
     */
    public static synchronized AppPrivacySettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrivacySettings(context.getApplicationContext());
        }
        return instance;
    }

    public void setShowReminder(boolean show) {
        prefs.edit().putBoolean("show_reminder", show).apply();
    }

    /**
     * Removes every key, so isTrustAlertEnabled falls back to true; APFeatureManager.clearData
     * calls it.
     */
    void clear() {
        prefs.edit().clear().apply();
    }

    /** The alert shown on the first Keep, until it has been closed once. */
    public boolean isTrustAlertEnabled() {
        return prefs.getBoolean("trust_alert", true);
    }

    public void setTrustAlertEnabled(boolean enabled) {
        prefs.edit().putBoolean("trust_alert", enabled).apply();
    }
}
