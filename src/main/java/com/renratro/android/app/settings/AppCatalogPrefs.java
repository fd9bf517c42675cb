package com.renratro.android.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the app catalog (app ratings) server is and the key and signature to call it with.
 */
public class AppCatalogPrefs
{
    private static AppCatalogPrefs instance;
    private Context appContext;
    private final SharedPreferences prefs;

    private AppCatalogPrefs(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("app_catalog", Context.MODE_PRIVATE);
    }

    public static synchronized AppCatalogPrefs getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new AppCatalogPrefs(context);
        }
        return instance;
    }

    public String getCatalogUrl()
    {
        return prefs.getString("catalog_url", null);
    }

    public void setCatalogUrl(String url)
    {
        prefs.edit().putString("catalog_url", url).apply();
    }

    public void setCatalogKey(String key)
    {
        prefs.edit().putString("catalog_key", key).apply();
    }

    public void setCatalogSignature(String signature)
    {
        prefs.edit().putString("catalog_signature", signature).apply();
    }

    /** The key the app calls the catalog server with. */
    public String getAppKey()
    {
        return prefs.getString("catalog_key", null);
    }

    /** Whether installed apps are checked with the catalog server's cloud ratings. */
    public boolean isCloudEnabled()
    {
        return prefs.getBoolean("cloud_enabled", false);
    }

    /** The key and signature of the device configuration (setCatalogKey, setCatalogSignature). */
    public String getApiKey()
    {
        return prefs.getString("catalog_key", null);
    }

    public String getApiSecret()
    {
        return prefs.getString("catalog_signature", null);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
    /** The security scan's schedule as last set. */
    public com.renratro.android.util.enums.AutoSyncFrequency getScanFrequency()
    {
        return com.renratro.android.util.enums.AutoSyncFrequency.getAutoSyncFrequency(prefs.getString("scan_frequency", null));
    }

    public com.renratro.android.util.enums.AutoSyncDayOfWeek getScanDayOfWeek()
    {
        return com.renratro.android.util.enums.AutoSyncDayOfWeek.getAutoSyncDayOfWeek(prefs.getString("scan_day_of_week", null));
    }

    public com.renratro.android.util.enums.AutoSyncTimeOfDay getScanTimeOfDay()
    {
        return com.renratro.android.util.enums.AutoSyncTimeOfDay.getAutoSyncTimeOfDay(prefs.getString("scan_time_of_day", null));
    }

    /** The security scan's schedule the next scan date was worked out from. */
    public com.renratro.android.util.enums.AutoSyncFrequency getSavedScanFrequency()
    {
        return com.renratro.android.util.enums.AutoSyncFrequency.getAutoSyncFrequency(prefs.getString("saved_scan_frequency", null));
    }

    public com.renratro.android.util.enums.AutoSyncDayOfWeek getSavedScanDayOfWeek()
    {
        return com.renratro.android.util.enums.AutoSyncDayOfWeek.getAutoSyncDayOfWeek(prefs.getString("saved_scan_day_of_week", null));
    }

    public com.renratro.android.util.enums.AutoSyncTimeOfDay getSavedScanTimeOfDay()
    {
        return com.renratro.android.util.enums.AutoSyncTimeOfDay.getAutoSyncTimeOfDay(prefs.getString("saved_scan_time_of_day", null));
    }

    public boolean isSafeBrowsingEnabled()
    {
        return prefs.getBoolean("safe_browsing_enabled", false);
    }

    public void setSafeBrowsingEnabled(boolean enabled)
    {
        prefs.edit().putBoolean("safe_browsing_enabled", enabled).apply();
    }

    public boolean isGlobalLocationEnabled()
    {
        return prefs.getBoolean("global_location_enabled", false);
    }

    public boolean isLocationFlagEnabled()
    {
        return prefs.getBoolean("location_flag_enabled", false);
    }

    /** When the account or SIM was last seen to change. */
    public void setAccountChangedTime(long time)
    {
        prefs.edit().putLong("account_changed_time", time).apply();
    }

    /** Keeps the newest event shown as the recent event (the alarm sounded, the device was wiped) and when. */
    public void addRecentEvent(String event)
    {
        prefs.edit().putString("recent_event", event).putLong("recent_event_time", System.currentTimeMillis()).apply();
    }

    /** The newest recent event; null when none. */
    public String getRecentEvent()
    {
        return prefs.getString("recent_event", null);
    }

    public void setScanDayOfWeek(com.renratro.android.util.enums.AutoSyncDayOfWeek day)
    {
        prefs.edit().putString("scan_day_of_week", com.renratro.android.util.enums.AutoSyncDayOfWeek.getAutoSyncDayOfWeek(day)).apply();
    }

    /** How often the app catalog syncs (NEVER when not set). */
    public com.renratro.android.util.enums.AutoSyncFrequency getSyncFrequency()
    {
        return com.renratro.android.util.enums.AutoSyncFrequency.getAutoSyncFrequency(prefs.getString("sync_frequency", null));
    }

    /** The sync that waits to run; null when none. */
    public java.util.Date getPendingSyncDate()
    {
        long time = prefs.getLong("pending_sync_date", 0L);
        return time == 0L ? null : new java.util.Date(time);
    }

    /** The notification service is on. */
    public boolean isServiceEnabled()
    {
        return prefs.getBoolean("service_enabled", false);
    }

    /** An account is linked to this device. */
    public boolean isAccountLinked()
    {
        return prefs.getBoolean("account_linked", false);
    }

    /** When the device was last tuned up (its last health scan); null for never. */
    public Long getLastDeviceTuneupTime()
    {
        return prefs.contains("last_health_scan_time") ? prefs.getLong("last_health_scan_time", 0) : null;
    }

    // Health scan
    public void setLastHealthScanTime(long time)
    {
        prefs.edit().putLong("last_health_scan_time", time).apply();
    }

    // App catalog and ratings recheck
    /** Set while the ratings are asked again from the server. */
    public void setRefreshing(boolean refreshing)
    {
        prefs.edit().putBoolean("server_recheck_in_progress", refreshing).apply();
    }

    public boolean isServerRecheckInProgress()
    {
        return prefs.getBoolean("server_recheck_in_progress", false);
    }

    public boolean isCatalogComplete()
    {
        return prefs.getBoolean("catalog_complete", false);
    }

    public void setCatalogComplete(boolean complete)
    {
        prefs.edit().putBoolean("catalog_complete", complete).apply();
    }

    public void setCatalogInProgress(boolean inProgress)
    {
        prefs.edit().putBoolean("catalog_in_progress", inProgress).apply();
    }
}
