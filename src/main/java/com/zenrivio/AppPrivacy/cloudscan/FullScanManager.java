/*
 * Runs one privacy full scan at a time for two types, ODS and OSS, and keeps a separate listener
 * list for each. startFullScan claims the running type under the instance lock and then asks the
 * privacy manager to scan. The manager's start, progress and finish callbacks go to the listeners
 * of whichever type is running. cancelScan sets a cancelled flag that onScanFinish turns into the
 * stop reason before it clears the running type. scheduleOss sets or cancels the scheduled task
 * from the stored interval.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.AppPrivacy.config.ScanIntervalConfig;
import com.zenrivio.AppPrivacy.data.CloudScanStore;
import com.zenrivio.AppPrivacy.sdk.Constants;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppListRefresher;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.TaskScheduler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The on-demand and scheduled full privacy scans: both run the app privacy manager's full scan,
 * whose start, rated apps and end are handed to the listeners of the type that started it.
 */
public class FullScanManager implements AppPrivacyManager.ScanListener {
    /** The scope the app privacy manager keeps the full scan's counts under. */
    private static final int FULL_SCAN_SCOPE = 1;
    /**
     * Key under which the scheduled scan task is set and cancelled in the task scheduler.
     */
    static final String OSS_SCHEDULE = "mfe.schedule.ap.oss_scan";
    /**
     * Stop reasons handed to onFinish: cancelled only when cancelScan ran for the type that was
     * running.
     */
    private static final int STOP_FINISHED = 0;
    private static final int STOP_CANCELLED = 1;
    private static FullScanManager instance;
    private final Context context;
    private final CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener> odsListeners =
            new CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener>();
    private final CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener> ossListeners =
            new CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener>();
    /**
     * 0 while no scan is recorded; otherwise the type whose listeners get the scan's callbacks. It
     * is read and written only under the instance lock, together with cancelled.
     */
    private int runningType;
    private boolean cancelled;

    private FullScanManager(Context context) {
        this.context = context;
    }

    public static synchronized FullScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new FullScanManager(context.getApplicationContext());
            // Added once, on first creation, so the manager's scan callbacks reach this instance;
            // later calls return the same instance and add nothing.
            AppPrivacyManager.getInstance(context).addScanListener(instance);
        }
        return instance;
    }

    public FullScanExecutor createExecutor(int scanType) {
        return new FullScanExecutor(context, scanType);
    }

    /** Starts a scan of this type unless one runs; null for a type that has no full scan. */
    public FullScanExecutor startFullScan(int scanType, PrivacyScanMgr.PrivacyFullScanListener listener) {
        // A type with no listener list returns null before any listener is registered or any scan
        // is started.
        if (listeners(scanType) == null) {
            return null;
        }
        if (listener != null) {
            registerListener(scanType, listener);
        }
        // The type is claimed only when none is running. For example, if ODS runs and OSS is
        // started, the OSS listener is still registered and the manager is asked again, but
        // callbacks keep going to the ODS listeners.
        synchronized (this) {
            if (runningType == 0) {
                runningType = scanType;
                cancelled = false;
            }
        }
        AppPrivacyManager.getInstance(context).startFullScan();
        return createExecutor(scanType);
    }

    public boolean registerListener(int scanType, PrivacyScanMgr.PrivacyFullScanListener listener) {
        CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener> list = listeners(scanType);
        // False for a type with no list, a null listener, or a listener already in the list.
        return list != null && listener != null && list.addIfAbsent(listener);
    }

    public boolean unregisterListener(int scanType, PrivacyScanMgr.PrivacyFullScanListener listener) {
        CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener> list = listeners(scanType);
        return list != null && list.remove(listener);
    }

    /** Cancels the running scan if it is of this type. */
    public boolean cancelScan(int scanType) {
        // A type other than the running one returns false and leaves the running scan alone.
        synchronized (this) {
            if (runningType != scanType) {
                return false;
            }
            // The flag is set before the manager is asked to cancel, so onScanFinish reports
            // STOP_CANCELLED.
            cancelled = true;
        }
        AppPrivacyManager.getInstance(context).cancelScan();
        return true;
    }

    public FullScanStatistics getStatistics(int scanType) {
        // Both types read the counts stored under FULL_SCAN_SCOPE; the result is null while
        // nothing is stored there.
        CloudScanInfo info = CloudScanStore.getInstance(context).getCloudScanInfo(FULL_SCAN_SCOPE);
        return info == null ? null : new FullScanStatistics(info.getStats());
    }

    /**
     * Sets the scheduled scan from the config's interval (daily or weekly, at its start time), or
     * cancels it when app privacy is off or the interval is never.
     */
    public void scheduleOss(boolean enabled) {
        TaskScheduler scheduler = new TaskScheduler(context);
        ScanIntervalConfig interval = AppPrivacyConfig.getInstance(context).getScanInterval();
        // A disabled feature or a never interval removes any scheduled task and schedules nothing.
        if (!enabled || interval.intervalIndex == Constants.PRIVACY_OSS_INTERVAL_NEVER) {
            scheduler.cancel(OSS_SCHEDULE);
            return;
        }
        // Weekly gives 7 days between runs and any other interval gives 1. startTime is in seconds
        // of the day and goes to the trigger in milliseconds, so 3600 becomes 3,600,000.
        int days = interval.intervalIndex == Constants.PRIVACY_OSS_INTERVAL_WEEKLY ? 7 : 1;
        scheduler.schedule(OSS_SCHEDULE, new DailyTrigger(days, interval.startTime * 1000L), new ScheduleScanReminder());
    }

    @Override
    public void onScanStart() {
        // running() returns the running type's list, or an empty one, so a start with no type
        // claimed tells no one.
        for (PrivacyScanMgr.PrivacyFullScanListener l : running()) {
            l.onStart();
        }
    }

    @Override
    public void onScanProgress(int current, int total, String appName) {
        PrivacyReputation reputation = new PrivacyReputation(null);
        // The app is found by its name. If it is not found, listeners still get a reputation, but
        // this method sets no package, rating or score on it.
        AppData app = AppListRefresher.getInstance(context).findByName(appName);
        if (app != null) {
            reputation.pkgName = app.pkgName;
            reputation.rating = app.appRating;
            reputation.score = app.appScore;
        }
        for (PrivacyScanMgr.PrivacyFullScanListener l : running()) {
            l.onReputationReceived(reputation, current, total);
        }
    }

    @Override
    public void onScanFinish() {
        int type;
        int reason;
        // The type and the reason are read and reset in one locked step. This clears the state for
        // the next startFullScan, and the reported reason belongs to the scan that ended.
        synchronized (this) {
            type = runningType;
            reason = cancelled ? STOP_CANCELLED : STOP_FINISHED;
            runningType = 0;
            cancelled = false;
        }
        CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener> list = listeners(type);
        // A recorded type of 0, or any type without a list, ends here without telling any
        // listener.
        if (list == null) {
            return;
        }
        // Null when no counts are stored; listeners get that null as the statistics.
        FullScanStatistics statistics = getStatistics(type);
        for (PrivacyScanMgr.PrivacyFullScanListener l : list) {
            l.onFinish(reason, statistics);
        }
    }

    /**
     * Synchronized because it reads runningType. It returns a fresh empty list instead of null, so
     * callers can loop without a check.
     */
    private synchronized CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener> running() {
        CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener> list = listeners(runningType);
        return list != null ? list : new CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener>();
    }

    private CopyOnWriteArrayList<PrivacyScanMgr.PrivacyFullScanListener> listeners(int scanType) {
        switch (scanType) {
            case Constants.PRIVACY_SCAN_TYPE_ODS:
                return odsListeners;
            case Constants.PRIVACY_SCAN_TYPE_OSS:
                return ossListeners;
            default:
                return null;
        }
    }

    /** App privacy on: the scheduled scan follows the config. */
    public void start() {
        // Turning app privacy on schedules the OSS task from the stored interval; stop cancels it.
        scheduleOss(true);
    }

    public void stop() {
        scheduleOss(false);
    }
}
