package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.util.enums.AutoSyncBatteryLevel;
import com.renratro.android.util.enums.AutoSyncConnectionTypes;
import com.renratro.android.util.enums.AutoSyncDayOfMonth;
import com.renratro.android.util.enums.AutoSyncDayOfWeek;
import com.renratro.android.util.enums.AutoSyncFileTypes;
import com.renratro.android.util.enums.AutoSyncFrequency;
import com.renratro.android.util.enums.AutoSyncTimeOfDay;

import java.util.Date;

/**
 * The automatic backup's settings and the backed-up account, kept apart from AppSettings.
 */
public class AppSettings2
{
    private static AppSettings2 instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private AppSettings2(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("app_settings2", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings2 getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new AppSettings2(context);
        }
        return instance;
    }

    public String getAccountEmail()
    {
        return prefs.getString("account_email", null);
    }

    public AutoSyncFrequency getAutoSyncFrequency()
    {
        return AutoSyncFrequency.valueOf(prefs.getString("auto_sync_frequency", AutoSyncFrequency.NEVER.name()));
    }

    public void setAutoSyncFrequency(AutoSyncFrequency frequency)
    {
        prefs.edit().putString("auto_sync_frequency", frequency.name()).apply();
    }

    public AutoSyncDayOfWeek getAutoSyncDayOfWeek()
    {
        return AutoSyncDayOfWeek.valueOf(prefs.getString("auto_sync_day_of_week", AutoSyncDayOfWeek.NONE.name()));
    }

    public void setAutoSyncDayOfWeek(AutoSyncDayOfWeek day)
    {
        prefs.edit().putString("auto_sync_day_of_week", day.name()).apply();
    }

    public AutoSyncDayOfMonth getAutoSyncDayOfMonth()
    {
        return AutoSyncDayOfMonth.valueOf(prefs.getString("auto_sync_day_of_month", AutoSyncDayOfMonth.NONE.name()));
    }

    public void setAutoSyncDayOfMonth(AutoSyncDayOfMonth day)
    {
        prefs.edit().putString("auto_sync_day_of_month", day.name()).apply();
    }

    public AutoSyncTimeOfDay getAutoSyncTimeOfDay()
    {
        return AutoSyncTimeOfDay.valueOf(prefs.getString("auto_sync_time_of_day", AutoSyncTimeOfDay.NONE.name()));
    }

    public void setAutoSyncTimeOfDay(AutoSyncTimeOfDay time)
    {
        prefs.edit().putString("auto_sync_time_of_day", time.name()).apply();
    }

    public AutoSyncBatteryLevel getAutoSyncBatteryLevel()
    {
        return AutoSyncBatteryLevel.valueOf(prefs.getString("auto_sync_battery_level", AutoSyncBatteryLevel.NONE.name()));
    }

    public void setAutoSyncBatteryLevel(AutoSyncBatteryLevel level)
    {
        prefs.edit().putString("auto_sync_battery_level", level.name()).apply();
    }

    public AutoSyncFileTypes getAutoSyncFileTypes()
    {
        return AutoSyncFileTypes.valueOf(prefs.getString("auto_sync_file_types", AutoSyncFileTypes.NONE.name()));
    }

    public void setAutoSyncFileTypes(AutoSyncFileTypes types)
    {
        prefs.edit().putString("auto_sync_file_types", types.name()).apply();
    }

    /**
     * The networks of the backup of that secondary type; a null type (or one never set) reads the
     * default setting.
     */
    public AutoSyncConnectionTypes getAutoSyncConnectionTypes(String secondaryType)
    {
        String standard = prefs.getString("auto_sync_connection_types", AutoSyncConnectionTypes.NONE.name());
        String value = secondaryType == null ? standard
                : prefs.getString("auto_sync_connection_types_" + secondaryType, standard);
        return AutoSyncConnectionTypes.valueOf(value);
    }

    public void setAutoSyncConnectionTypes(AutoSyncConnectionTypes types)
    {
        prefs.edit().putString("auto_sync_connection_types", types.name()).apply();
    }

    /** The next automatic backup; null when none is planned. */
    public void setNextAutoSyncDate(Date date)
    {
        prefs.edit().putLong("next_auto_sync_date", date == null ? 0L : date.getTime()).apply();
    }

    /** An automatic sync is to run once the device is unlocked after a wipe. */
    public void setAutoSyncScheduled(boolean scheduled)
    {
        prefs.edit().putBoolean("auto_sync_scheduled", scheduled).apply();
    }

    /** The automatic sync is on (the wipe turns it off). */
    public boolean isAutoSyncEnabled()
    {
        return prefs.getBoolean("auto_sync_enabled", false);
    }

    public void setAutoSyncEnabled(boolean enabled)
    {
        prefs.edit().putBoolean("auto_sync_enabled", enabled).apply();
    }

    // The backup's state
    /** The backup's last status: 10 network, 20 items pending, 30 nothing to back up, 40 all backed up, 110 battery low, 120 not charging. */
    public int getSyncStatus()
    {
        return prefs.getInt("sync_status", 0);
    }

    public void setSyncStatus(int status)
    {
        prefs.edit().putInt("sync_status", status).apply();
    }

    public int getPendingContactCount()
    {
        return prefs.getInt("pending_contact_count", 0);
    }

    public void setPendingContactCount(int count)
    {
        prefs.edit().putInt("pending_contact_count", count).apply();
    }

    public int getPendingImageCount()
    {
        return prefs.getInt("pending_image_count", 0);
    }

    public void setPendingImageCount(int count)
    {
        prefs.edit().putInt("pending_image_count", count).apply();
    }

    public int getPendingVideoCount()
    {
        return prefs.getInt("pending_video_count", 0);
    }

    public void setPendingVideoCount(int count)
    {
        prefs.edit().putInt("pending_video_count", count).apply();
    }

    public int getBackoff()
    {
        return prefs.getInt("sync_backoff", 0);
    }

    public void setBackoff(int backoff)
    {
        prefs.edit().putInt("sync_backoff", backoff).apply();
    }

    public boolean isSyncOnlyWhileCharging()
    {
        return prefs.getBoolean("sync_only_while_charging", false);
    }

    public void setSyncOnlyWhileCharging(boolean onlyWhileCharging)
    {
        prefs.edit().putBoolean("sync_only_while_charging", onlyWhileCharging).apply();
    }

    /** The lowest battery level (percent) a backup starts at. */
    public int getMinBatteryLevel()
    {
        return AutoSyncBatteryLevel.getIntValue(getAutoSyncBatteryLevel());
    }

    public void setSyncTypeFlags(int flags)
    {
        prefs.edit().putInt("sync_type_flags", flags).apply();
    }

    public String getRefreshTag()
    {
        return prefs.getString("sync_refresh_tag", "sync");
    }

    /** The types a manual backup copies (1 contacts, 4 images, 8 videos): all unless set. */
    public int getDefaultSyncFlags()
    {
        return prefs.getInt("default_sync_flags", 13);
    }

    public String getPhoneNumberForSync()
    {
        return prefs.getString("phone_number_for_sync", "nil");
    }

    public void setSyncReportId(String reportId)
    {
        prefs.edit().putString("sync_report_id", reportId).apply();
    }

    public String getSyncServerUrl(String defaultUrl)
    {
        return prefs.getString("sync_server_url", defaultUrl);
    }

    /** Contacts (and files) go over REST; false: over AsyncML. */
    public boolean isRestContactSync()
    {
        return prefs.getBoolean("rest_contact_sync", true);
    }

    public boolean isRestFileSync()
    {
        return prefs.getBoolean("rest_file_sync", true);
    }
    // What the sync progress screen reads of the last sync
    public String getSyncId()
    {
        return prefs.getString("sync_id", null);
    }

    public int getSkippedContactCount()
    {
        return prefs.getInt("skipped_contact_count", 0);
    }

    public boolean hasContactFailures()
    {
        return getContactFailureCount() > 0 || getContactErrorCount() > 0;
    }

    public int getContactFailureCount()
    {
        return prefs.getInt("contact_failure_count", 0);
    }

    public int getContactErrorCount()
    {
        return prefs.getInt("contact_error_count", 0);
    }

    public boolean hasPhotoFailures()
    {
        return getPhotoFailureCount() > 0 || getPhotoErrorCount() > 0;
    }

    public int getPhotoFailureCount()
    {
        return prefs.getInt("photo_failure_count", 0);
    }

    public int getPhotoErrorCount()
    {
        return prefs.getInt("photo_error_count", 0);
    }

    public void setFirstSync(boolean firstSync)
    {
        prefs.edit().putBoolean("first_sync", firstSync).apply();
    }

    public boolean isFullSyncNeeded()
    {
        return prefs.getBoolean("full_sync_needed", false);
    }

    public long getTotalStorage()
    {
        return prefs.getLong("total_storage", 0L);
    }

    public long getUsedStorage()
    {
        return prefs.getLong("used_storage", 0L);
    }

    public void setCancellationReason(String reason)
    {
        prefs.edit().putString("cancellation_reason", reason).apply();
    }
}
