package com.renratro.android.verizon.vmsp.common;

import android.content.Context;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;

/**
 * The settings of the vmsp program (AppSettings with its own members).
 */
public class VerizonAppPrefs extends AppSettings
{
    /** Which apps a manual scan covers. */
    public enum AppsToScan
    {
        OFF, DOWNLOADED, ALL
    }

    public VerizonAppPrefs(Context context)
    {
        super(context);
    }

    public AppsToScan getAppsToScan()
    {
        return AppsToScan.valueOf(prefs.getString("apps_to_scan", AppsToScan.ALL.name()));
    }

    public void setAppsToScan(AppsToScan appsToScan)
    {
        putString("apps_to_scan", appsToScan.name());
    }

    /** Definitions were never fetched. */
    public boolean needsDefinitionUpdate()
    {
        return getLastDefinitionUpdate() == null;
    }

    public Long getLastDefinitionUpdate()
    {
        return prefs.contains("last_definition_update") ? prefs.getLong("last_definition_update", 0) : null;
    }

    public void setLastDefinitionUpdate(long time)
    {
        prefs.edit().putLong("last_definition_update", time).apply();
    }

    public void setDefinitionUpdateRunning(boolean running)
    {
        putBoolean("definition_update_running", running);
    }

    /** An app update must be installed before the home screen is used. */
    public boolean isUpdateRequired()
    {
        return prefs.getBoolean("update_required", false);
    }

    public void setUpdateRequired(boolean required)
    {
        putBoolean("update_required", required);
    }

    /** Setup was started (from a prompt) and must be finished before anything else. */
    public boolean isSetupRequired()
    {
        return prefs.getBoolean("setup_pending", false);
    }

    /** The feature code of the device's product as the account server named it; null for none. */
    public String getFeatureCode()
    {
        return getString("feature_code");
    }

    public String getEnrollmentStatus()
    {
        return getString("enrollment_status");
    }

    public void setSubscription(String featureCode, String enrollmentStatus)
    {
        prefs.edit().putString("feature_code", featureCode).putString("enrollment_status", enrollmentStatus).apply();
    }

    public String getPremiumPrice()
    {
        return prefs.getString("premium_price", "");
    }

    public void setPremiumPrice(String price)
    {
        putString("premium_price", price);
    }

    /** The plan's deductible, as the server gave it. */
    public String getDeductible()
    {
        return prefs.getString("deductible", "");
    }

    public String getClaimAmount()
    {
        return prefs.getString("claim_amount", "");
    }

    /** The time on the plan chart is tracked once. */
    public boolean shouldTrackFeatureChart()
    {
        return prefs.getBoolean("track_feature_chart", true);
    }

    public void setTrackFeatureChart(boolean track)
    {
        putBoolean("track_feature_chart", track);
    }

    /** The time on the price approval is tracked once. */
    public boolean isUpgradePriceApprovalTrackingPending()
    {
        return prefs.getBoolean("track_price_approval", true);
    }

    public void setUpgradePriceApprovalTrackingPending(boolean pending)
    {
        putBoolean("track_price_approval", pending);
    }

    public boolean isWifiProtectionEnabled()
    {
        return prefs.getBoolean("wifi_protection_enabled", false);
    }

    public void setWifiProtectionEnabled(boolean enabled)
    {
        putBoolean("wifi_protection_enabled", enabled);
    }

    /** The user said no to the Wi-Fi protection prompt. */
    public boolean isWifiPromptDismissed()
    {
        return prefs.getBoolean("wifi_prompt_dismissed", false);
    }

    public void setWifiPromptDismissed(boolean dismissed)
    {
        putBoolean("wifi_prompt_dismissed", dismissed);
    }

    public boolean isAutoBackupEnabled()
    {
        return prefs.getBoolean("auto_backup_enabled", false);
    }

    /** The pending terms: 0 not shown, 1 shown, 2 accepted. */
    public void setTermsState(int state)
    {
        prefs.edit().putInt("terms_state", state).apply();
    }

    public void setSetupPending(boolean pending)
    {
        putBoolean("setup_pending", pending);
    }

    /** Set when a scan starts and cleared when it stops: read back as "a scan is running". */
    public void setStopRequested(boolean value)
    {
        putBoolean("scan_running", value);
    }

    public boolean isScanEnabled()
    {
        return prefs.getBoolean("scan_running", false);
    }

    public boolean isStatusNotified()
    {
        return prefs.getBoolean("scan_status_notified", false);
    }

    public void setStatusNotified(boolean notified)
    {
        putBoolean("scan_status_notified", notified);
    }

    /** 1: the last scan finished; 0: it runs or was stopped. */
    public int getStatusType()
    {
        return prefs.getInt("scan_status_type", 0);
    }

    public void setStatusType(int type)
    {
        prefs.edit().putInt("scan_status_type", type).apply();
    }

    public int getScanStartedCount()
    {
        return prefs.getInt("scan_started_count", 0);
    }

    public void incrementScanStartedCount()
    {
        prefs.edit().putInt("scan_started_count", getScanStartedCount() + 1).apply();
    }

    /** A folder is set: an empty path means no folder scan. */
    public boolean hasScanFolder()
    {
        return !getScanFolderPath().isEmpty();
    }

    public String getScanFolder()
    {
        return getString("scan_folder");
    }

    public void setScanFolder(String folder)
    {
        putString("scan_folder", folder);
    }

    public boolean isSmsScanEnabled()
    {
        return prefs.getBoolean("scan_messages", true);
    }

    public boolean isStorageScanEnabled()
    {
        return prefs.getBoolean("scan_media_files", true);
    }

    public int getBatteryThreshold()
    {
        return prefs.getInt("scan_battery_threshold", 15);
    }

    public void setLastCompleteScanTime(long time)
    {
        prefs.edit().putLong("last_complete_scan_time", time).apply();
    }

    public long getLastCompleteScanTime()
    {
        return prefs.getLong("last_complete_scan_time", 0);
    }

    public boolean isRecentEventsEnabled()
    {
        return prefs.getBoolean("recent_events_enabled", false);
    }

    public boolean isLocationEnabled()
    {
        return prefs.getBoolean("location_enabled", false);
    }

    /** The scan folder ("" for none). */
    public String getScanFolderPath()
    {
        return prefs.getString("scan_folder", "");
    }

    public void setScanFolderPath(String path)
    {
        setScanFolder(path);
    }

    public boolean isScanFolderEnabled()
    {
        return prefs.getBoolean("scan_folder_enabled", false);
    }

    public void setScanFolderEnabled(boolean enabled)
    {
        putBoolean("scan_folder_enabled", enabled);
    }

    public boolean isScanMediaFilesEnabled()
    {
        return prefs.getBoolean("scan_media_files", true);
    }

    public void setScanMediaFiles(boolean scan)
    {
        putBoolean("scan_media_files", scan);
    }

    public boolean isScanAdditionalDataEnabled()
    {
        return prefs.getBoolean("scan_additional_data", true);
    }

    /** The alarm-finished screen was left (the alarm ran its course). */
    public void setAlarmFinished(boolean finished)
    {
        putBoolean("alarm_finished", finished);
    }

    /** The lock ended and its finished screen was left. */
    public void setLockFinished(boolean finished)
    {
        putBoolean("lock_finished", finished);
    }

    /** A root status arrived since setup. */
    public void setRootStatusReceived(boolean received)
    {
        putBoolean("root_status_received", received);
    }

    /** The device was last reported rooted. */
    public boolean isRooted()
    {
        return prefs.getBoolean("rooted", false);
    }

    public void setRooted(boolean rooted)
    {
        putBoolean("rooted", rooted);
    }

    /** When the Wi-Fi protection prompt may show again (-1: not shown yet). */
    public long getNextWifiPromptTime()
    {
        return prefs.getLong("next_wifi_prompt_time", -1L);
    }

    public void setNextWifiPromptTime(long time)
    {
        prefs.edit().putLong("next_wifi_prompt_time", time).apply();
    }

    public void setScanMessagesEnabled(boolean enabled)
    {
        putBoolean("scan_messages", enabled);
    }

    /** The day of the scheduled scan (the scan schedule's day). */
    public com.renratro.android.util.enums.AutoSyncDayOfWeek getScheduledScanDay()
    {
        return com.renratro.android.app.settings.AppCatalogPrefs.getInstance(getContext()).getScanDayOfWeek();
    }

    public void setScheduledScanDay(com.renratro.android.util.enums.AutoSyncDayOfWeek day)
    {
        com.renratro.android.app.settings.AppCatalogPrefs.getInstance(getContext()).setScanDayOfWeek(day);
    }

    /** The companion app whose install state this program follows; null when none is named. */
    public String getAppPackageName()
    {
        return prefs.getString("app_package_name", null);
    }

    /** A package was added or removed: when it is the companion app, whether it is installed now is kept. */
    public void updatePackageState(String packageName)
    {
        if (packageName != null && packageName.equals(getAppPackageName()))
        {
            boolean installed;
            try
            {
                getContext().getPackageManager().getPackageInfo(packageName, 0);
                installed = true;
            }
            catch (android.content.pm.PackageManager.NameNotFoundException e)
            {
                installed = false;
            }
            putBoolean("app_package_installed", installed);
        }
    }

    /** The highest battery level (percent) seen when the battery ran low; -1 none. */
    public int getLowBatteryLevel()
    {
        return prefs.getInt("low_battery_level", -1);
    }

    public void setLowBatteryLevel(int level)
    {
        prefs.edit().putInt("low_battery_level", level).apply();
    }

    public int getTermsState()
    {
        return prefs.getInt("terms_state", 0);
    }

    /** The server sent new terms of the handset protection plan to accept. */
    public boolean isTermsRequired()
    {
        return prefs.getBoolean("terms_required", false);
    }

    /** A reset was asked for while setup was not complete. */
    public boolean hasPendingReset()
    {
        return prefs.getBoolean("pending_reset", false);
    }

    public void setPendingReset(boolean pending)
    {
        putBoolean("pending_reset", pending);
    }

    /** The lock ran its course (its finished screen was left): the survey event is due. */
    public boolean isLockSuccessPending()
    {
        return prefs.getBoolean("lock_finished", false);
    }

    /** The alarm ran its course (its finished screen was left): the survey event is due. */
    public boolean isAlarmSuccessPending()
    {
        return prefs.getBoolean("alarm_finished", false);
    }

    /** The app-rating survey event is due. */
    public boolean isRatingPending()
    {
        return prefs.getBoolean("rating_pending", false);
    }

    /** The app's state changed since the server was last told. */
    public boolean needsStateSync()
    {
        return prefs.getBoolean("state_sync_needed", false);
    }

    public void setStateSyncNeeded(boolean needed)
    {
        putBoolean("state_sync_needed", needed);
    }

    /** The home tab shown last. */
    public int getSelectedTab()
    {
        return prefs.getInt("selected_tab", 0);
    }

    public void setSelectedTab(int tab)
    {
        prefs.edit().putInt("selected_tab", tab).apply();
    }

    /** The setup status notification shown last (0: none). */
    public int getStatusNotification()
    {
        return prefs.getInt("status_notification", 0);
    }

    /** The next setup prompt; -1 when none is planned. */
    public long getSetupPromptTime()
    {
        return prefs.getLong("next_setup_prompt_time", -1L);
    }

    /** How many setup prompts were shown. */
    public long getSetupPromptCount()
    {
        return prefs.getLong("setup_prompt_count", 0L);
    }

    /** The definitions must be updated (updateState decides it). */
    public boolean isDefinitionUpdateRequired()
    {
        return prefs.getBoolean("definition_update_required", needsDefinitionUpdate());
    }

    /** Brings the time-bound state up to now: definitions never fetched or older than a day need an update. */
    public void updateState()
    {
        Long last = getLastDefinitionUpdate();
        putBoolean("definition_update_required",
                last == null || System.currentTimeMillis() - last > android.app.AlarmManager.INTERVAL_DAY);
    }

    /** A definitions check waits to run. */
    public void setDefinitionCheckPending(boolean pending)
    {
        putBoolean("definition_check_pending", pending);
    }

    /** The eligibility check service is planned (AlarmCanceller.scheduleEligibilityService). */
    public boolean isEligibilityScheduled()
    {
        return prefs.getBoolean("eligibility_scheduled", false);
    }

    public void setEligibilityScheduled(boolean scheduled)
    {
        putBoolean("eligibility_scheduled", scheduled);
    }

    /** When the periodic check ("eligibility", "account", "definitions") is due next; 0 when none is planned. */
    public long getNextCheckTime(String check)
    {
        return prefs.getLong("next_check_" + check, 0L);
    }

    public void setNextCheckTime(String check, long time)
    {
        prefs.edit().putLong("next_check_" + check, time).apply();
    }

    /** The scan engine runs in this program (the Application starts it); on unless turned off. */
    public boolean isScanEngineEnabled()
    {
        return prefs.getBoolean("scan_engine_enabled", true);
    }

    /** The setup prompt schedule: the first delay, the delay between prompts (ms), the highest count that still prompts. */
    public long[] getSetupPromptSchedule()
    {
        return new long[] { android.app.AlarmManager.INTERVAL_HOUR, android.app.AlarmManager.INTERVAL_DAY, 3 };
    }

    public void setStatusNotification(int id)
    {
        prefs.edit().putInt("status_notification", id).apply();
    }

    /** When the next automatic sync runs; -1 when none is planned. */
    public long getNextSyncTime()
    {
        return prefs.getLong("next_sync_time", -1L);
    }

    /** The enrolment the server gave this device. */
    public String getEnrollment()
    {
        return getEnrollmentStatus();
    }

    /** When the next scan is due: the hours between scans after the last complete scan. */
    public long getNextScanTime()
    {
        return getLastCompleteScanTime() + prefs.getLong("next_scan_value", 0) * 60 * 60 * 1000;
    }

    /** When the virus definitions were last checked for; 0 for never. */
    public long getLastVirusCheckTime()
    {
        Long last = getLastDefinitionUpdate();
        return last == null ? 0 : last;
    }

    /** The version of the virus definitions in use; null before the first update. */
    public String getVirusProtectionVersion()
    {
        return getString("virus_protection_version");
    }

    /** When the plan ends (milliseconds), as the server gave it; 0 when it gave none. */
    public long getSubscriptionExpiry()
    {
        return prefs.getLong("subscription_expiry", 0);
    }

    /** How many risky apps the last privacy scan left to review. */
    public int getAppAlertCount()
    {
        return prefs.getInt("risk_alerts", 0);
    }

    /** The plan: the enrolment the server gave ("premium", ...), "basic" when it gave none. */
    public String getSubscriptionType()
    {
        String enrollment = getEnrollmentStatus();
        return enrollment == null ? "basic" : enrollment.toLowerCase(java.util.Locale.US);
    }

    /** The hours between scans the plan allows. */
    public void setNextScanValue(long hours)
    {
        prefs.edit().putLong("next_scan_value", hours).apply();
    }

    /** How many risky apps the last privacy scan left to review. */
    public void setRiskAlerts(int count)
    {
        prefs.edit().putInt("risk_alerts", count).apply();
    }

    public void setNextSetupPromptTime(long time)
    {
        prefs.edit().putLong("next_setup_prompt_time", time).apply();
    }

    public void setSetupPromptCount(long count)
    {
        prefs.edit().putLong("setup_prompt_count", count).apply();
    }

    /** Safe browsing is on when the server's settings turned it on (kept in the catalog settings). */
    public boolean isSafeBrowsingEnabled()
    {
        return AppCatalogPrefs.getInstance(context).isSafeBrowsingEnabled();
    }
}
