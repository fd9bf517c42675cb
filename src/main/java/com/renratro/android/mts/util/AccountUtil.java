package com.renratro.android.mts.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renratro.android.app.settings.SettingsKeys;
import com.renratro.android.mts.notification.ScanNotification;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;

/**
 * The support call: whether the device's settings snapshot goes with it, and placing it.
 */
public final class AccountUtil
{
    private static final String SNAPSHOT_SETTING = "mts-settings-snapshot-prompt";

    private AccountUtil()
    {
    }

    /** The setting that says whether to ask before each support call. */
    public static String getSnapshotSetting()
    {
        return SNAPSHOT_SETTING;
    }

    public static void setSnapshotSetting(Context context, String setting, boolean value)
    {
        SettingsKeys.getInstance(context).setBoolean(setting, value);
    }

    /** Calls the support number; with data, the call is marked to carry the settings snapshot. */
    public static void placeCall(Context context, boolean withData, String number)
    {
        SettingsKeys.getInstance(context).setBoolean("mts-call-with-data", withData);
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(call);
    }

    private static ScanNotification scanNotification;

    /** Reports that a health scan starts, with the action id that asked for it. */
    public static void notifyScanStarted(Context context, String actionId)
    {
        Analytics.Instance.createDispatcher("HealthScan").dispatch("ScanStarted",
                new AnalyticsParam("action_id", actionId == null ? "" : actionId));
    }

    /** Shows the scan notification, replacing one shown before. */
    public static synchronized void setScanNotification(Context context, ScanNotification notification)
    {
        if (scanNotification != null)
        {
            scanNotification.dismiss();
        }
        scanNotification = notification;
        notification.show();
    }

    public static void showScanNotification(Context context, ScanNotification notification)
    {
        setScanNotification(context, notification);
    }

    /** The share of memory available, in percent, as text. */
    public static String getMemoryUsage(Context context, ActivityManager.MemoryInfo memoryStats)
    {
        return getPercentage(memoryStats.availMem, memoryStats.totalMem);
    }

    /** part of total in whole percent, as text; 0 when total is not positive. */
    public static String getPercentage(long part, long total)
    {
        return String.valueOf(total > 0 ? (int) (part * 100 / total) : 0);
    }

    // Used by the vmsp health scan services.
    /** An id for a scan the user started, which no server action named. */
    public static String generateActionId()
    {
        return java.util.UUID.randomUUID().toString();
    }

    /** Reports the scan started and runs it on the calling thread. */
    public static void startHealthScan(Context context, String actionId)
    {
        notifyScanStarted(context, actionId);
        runHealthScan(context);
    }

    /**
     * One health scan on the calling thread: battery, then memory and apps, then storage, each
     * part's progress told; the after-scan screens then read the new results.
     */
    public static void runHealthScan(Context context)
    {
        com.renratro.android.mts.core.ScanManager manager = com.renratro.android.mts.core.ScanManager.getInstance(context);
        com.renratro.android.mts.scan.ScanResultModel overall = manager.getOverallScan();
        manager.getBatteryScan().update(0, null);
        BatteryUtil.scanBattery(context);
        manager.getBatteryScan().update(100, null);
        overall.update(33, null);
        manager.getMemoryScan().update(0, null);
        com.renratro.android.mts.apps.AppManager.getInstance().scan(context);
        manager.getMemoryScan().update(100, null);
        overall.update(66, null);
        manager.getStorageScan().update(0, null);
        com.renratro.android.mts.storage.ScanResultProvider.getInstance(context).scanStorage();
        manager.getStorageScan().update(100, null);
        overall.update(100, null);
        overall.reset();
        manager.getBatteryScan().reset();
        manager.getMemoryScan().reset();
        manager.getStorageScan().reset();
        com.renratro.android.mts.scan.ScanController.getInstance(context).onScanFinished();
    }
}
