package com.zenrivio.AppPrivacy.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The app privacy user choices: real-time scan and the scheduled scan interval. */
public class AppPrivacyConfig {
    private static AppPrivacyConfig instance;
    private final SharedPreferences prefs;

    private AppPrivacyConfig(Context context) {
        prefs = context.getSharedPreferences("ap_config", Context.MODE_PRIVATE);
    }

    public static synchronized AppPrivacyConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrivacyConfig(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether the choices were ever written. */
    public boolean isSet() {
        return prefs.contains("realtime_scan");
    }

    public void setRealtimeScanEnabled(boolean enabled) {
        prefs.edit().putBoolean("realtime_scan", enabled).apply();
    }

    public void setScanInterval(ScanIntervalConfig config) {
        prefs.edit().putInt("oss_interval", config.interval).putInt("oss_week_day", config.weekDay)
                .putInt("oss_start_time", config.startTime).apply();
    }

    /** Real-time scan of installed apps; on until chosen otherwise. */
    public boolean isRealtimeScanEnabled() {
        return prefs.getBoolean("realtime_scan", true);
    }
}
