package com.zenrivio.AppPrivacy.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The app privacy user choices: real-time scan and the scheduled scan interval. */
public class AppPrivacyConfig {
    private static AppPrivacyConfig instance;
    private final SharedPreferences prefs;
    private final Context context;

    private AppPrivacyConfig(Context context) {
        this.context = context;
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
        notifyObservers("realtime_scan");
        PrivacyConfigMgr.getInstance(context).onOasStatusChanged();
    }

    public void setScanInterval(ScanIntervalConfig config) {
        prefs.edit().putInt("oss_interval", config.intervalIndex).putInt("oss_week_day", config.weekDay)
                .putInt("oss_start_time", config.startTime).apply();
        com.zenrivio.AppPrivacy.cloudscan.FullScanManager.getInstance(context)
                .scheduleOss(com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).isEnabled());
        notifyObservers("oss_interval");
    }

    /** Real-time scan of installed apps; on until chosen otherwise. */
    public boolean isRealtimeScanEnabled() {
        return prefs.getBoolean("realtime_scan", true);
    }

    /** The scheduled scan's interval; daily at the start of the day until chosen. */
    public ScanIntervalConfig getScanInterval() {
        return new ScanIntervalConfig(prefs.getInt("oss_interval", 1), prefs.getInt("oss_week_day", 1),
                prefs.getInt("oss_start_time", 0));
    }

    /** A scheduled scan found the screen off and checks again shortly before it starts. */
    public boolean isPreTriggered() {
        return prefs.getBoolean("oss_pre_triggered", false);
    }

    public void setPreTriggered(boolean value) {
        prefs.edit().putBoolean("oss_pre_triggered", value).apply();
    }

    /** A scheduled scan was due while the screen was on and did not run. */
    public boolean isMissed() {
        return prefs.getBoolean("oss_missed", false);
    }

    public void setMissed(boolean value) {
        prefs.edit().putBoolean("oss_missed", value).apply();
    }

    /** The next firing of the scheduled scan is a retry and scans when the screen is off. */
    public boolean isRetry() {
        return prefs.getBoolean("oss_retry", false);
    }

    public void setRetry(boolean value) {
        prefs.edit().putBoolean("oss_retry", value).apply();
    }

    private final java.util.concurrent.CopyOnWriteArrayList<AppPrivacyObserver> observers =
            new java.util.concurrent.CopyOnWriteArrayList<AppPrivacyObserver>();

    public void addObserver(AppPrivacyObserver observer) {
        if (observer != null) {
            observers.addIfAbsent(observer);
        }
    }

    public void removeObserver(AppPrivacyObserver observer) {
        observers.remove(observer);
    }

    private void notifyObservers(String msg) {
        for (AppPrivacyObserver o : observers) {
            o.onPrivacyChanged(msg);
        }
    }
}
