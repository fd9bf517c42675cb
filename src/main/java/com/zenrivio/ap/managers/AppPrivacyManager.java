package com.zenrivio.ap.managers;

import android.content.Context;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanStats;
import com.zenrivio.AppPrivacy.data.CloudScanStore;
import com.zenrivio.cloudscan.mc20.BaseReputation;
import com.zenrivio.cloudscan.mc20.CloudScanRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the app privacy full scan over the installed apps and tells its scan listeners of its
 * start, each rated app and its end; the counts are kept in the cloud scan store.
 */
public class AppPrivacyManager {
    /** Called as a full scan starts, rates each app and ends. */
    public interface ScanListener {
        void onScanStart();

        void onScanProgress(int current, int total, String appName);

        void onScanFinish();
    }

    static final int FULL_SCAN_SCOPE = 1;
    private static AppPrivacyManager instance;
    private final Context context;
    private final CopyOnWriteArrayList<ScanListener> scanListeners = new CopyOnWriteArrayList<ScanListener>();
    private APScanUtil.ScanStageMonitor monitor;
    private CloudScanRegistry.ScanTask task;
    private int high, medium, low;

    private AppPrivacyManager(Context context) {
        this.context = context;
    }

    public static synchronized AppPrivacyManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrivacyManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized APScanUtil.ScanStageMonitor getScanStageMonitor() {
        if (monitor == null) {
            monitor = new APScanUtil.ScanStageMonitor(context, FULL_SCAN_SCOPE);
        }
        return monitor;
    }

    public void addScanListener(ScanListener listener) {
        scanListeners.addIfAbsent(listener);
    }

    /** 1 while the first full scan has not finished: it can be hidden but not cancelled. */
    public int getScanMode() {
        return context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE)
                .getBoolean("initial_scan_done", false) ? 0 : 1;
    }

    /** Starts a full scan unless one runs; false when the cloud scan is not running. */
    public synchronized boolean startFullScan() {
        if (task != null) {
            return true;
        }
        getScanStageMonitor();
        high = medium = low = 0;
        for (ScanListener l : scanListeners) {
            l.onScanStart();
        }
        task = AppListRefresher.getInstance(context).refresh(new AppListRefresher.RatingListener() {
            @Override
            public void onRated(String appName, int rating, int total) {
                int current;
                synchronized (AppPrivacyManager.this) {
                    if (rating == BaseReputation.RATING_HIGH) {
                        high++;
                    } else if (rating == BaseReputation.RATING_MEDIUM) {
                        medium++;
                    } else {
                        low++;
                    }
                    current = high + medium + low;
                    CloudScanStore.getInstance(context).putCloudScanStats(FULL_SCAN_SCOPE,
                            new CloudScanStats(high, medium, low, total));
                }
                for (ScanListener l : scanListeners) {
                    l.onScanProgress(current, total, appName);
                }
            }

            @Override
            public void onFinished(int code) {
                if (code == 0) {
                    context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).edit()
                            .putBoolean("initial_scan_done", true)
                            .putLong("last_scan_time", System.currentTimeMillis()).apply();
                    if (getRiskyAppCount() > 0) {
                        com.zenrivio.wsstorage.SettingsStore.getInstance(context)
                                .setLastPrivacyIssueFoundTime(System.currentTimeMillis());
                    }
                }
                finishScan();
            }
        });
        if (task == null) {
            finishScan();
            return false;
        }
        return true;
    }

    public void cancelScan() {
        CloudScanRegistry.ScanTask t;
        synchronized (this) {
            t = task;
        }
        if (t != null) {
            t.cancel();
            finishScan();
        }
    }

    private void finishScan() {
        synchronized (this) {
            task = null;
        }
        for (ScanListener l : scanListeners) {
            l.onScanFinish();
        }
        notifyStatusChanged(STATUS_RISKY_COUNT | STATUS_APP_PRIVACY);
    }

    /** The real-time (auto) scan of newly installed apps is the config's real-time scan choice. */
    public boolean isAutoScanEnabled() {
        return com.zenrivio.AppPrivacy.config.AppPrivacyConfig.getInstance(context).isRealtimeScanEnabled();
    }

    public void setAutoScanEnabled(boolean enabled) {
        com.zenrivio.AppPrivacy.config.AppPrivacyConfig.getInstance(context).setRealtimeScanEnabled(enabled);
    }

    /** The app privacy tutorial is still to be shown, until the user starts it once. */
    public boolean isShowTutorial() {
        return context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).getBoolean("show_tutorial", true);
    }

    public void setShowTutorial(boolean show) {
        context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).edit().putBoolean("show_tutorial", show).apply();
    }

    /** Told when apps leave the privacy lists (removed or kept) and when the privacy status changes. */
    public interface AppPrivacyListener {
        void onAppPrivacyRemoved(List<String> pkgList);

        void onAppPrivacyKept(List<String> pkgList);

        void onAPStatusChanged(int statusFlag);
    }

    /** Status flag: the risky app count may have changed. */
    public static final int STATUS_RISKY_COUNT = 0x02;
    /** Status flag: the apps' privacy data changed. */
    public static final int STATUS_APP_PRIVACY = 0x20;

    private final CopyOnWriteArrayList<AppPrivacyListener> privacyListeners = new CopyOnWriteArrayList<AppPrivacyListener>();

    /** App privacy is available while the licence has it turned on. */
    public static boolean isAvailable(Context context) {
        return com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).isEnabled();
    }

    public boolean isEnabled() {
        return isAvailable(context);
    }

    public void registerListener(AppPrivacyListener listener) {
        if (listener != null) {
            privacyListeners.addIfAbsent(listener);
        }
    }

    public void unregisterListener(AppPrivacyListener listener) {
        privacyListeners.remove(listener);
    }

    /** A full scan is running. */
    public synchronized boolean isBusy() {
        return task != null;
    }

    /** The rated installed apps; the ones the user kept are marked trusted. */
    public java.util.List<com.zenrivio.ap.data.AppData> getAppList() {
        java.util.Set<String> kept = AppTrustManager.getInstance(context).getTrustedApps();
        java.util.List<com.zenrivio.ap.data.AppData> list = AppListRefresher.getInstance(context).getApps();
        for (com.zenrivio.ap.data.AppData app : list) {
            app.isTrusted = kept.contains(app.pkgName);
        }
        return list;
    }

    /** Apps rated medium or high risk that the user has not kept. */
    public int getRiskyAppCount() {
        int count = 0;
        for (com.zenrivio.ap.data.AppData app : getAppList()) {
            if (app.appRating > BaseReputation.RATING_LOW && !app.isTrusted) {
                count++;
            }
        }
        return count;
    }

    /** Fills the list with the risky apps (those getRiskyAppCount counts), in place of what it held. */
    public void getRiskyApps(List<com.zenrivio.ap.data.AppData> apps) {
        apps.clear();
        for (com.zenrivio.ap.data.AppData app : getAppList()) {
            if (app.appRating > BaseReputation.RATING_LOW && !app.isTrusted) {
                apps.add(app);
            }
        }
    }

    /** Keeps (trusts) the apps: they leave the risky list. */
    public boolean keepApps(List<String> pkgList) {
        AppTrustManager.getInstance(context).trustApps(pkgList);
        return true;
    }

    void notifyKept(List<String> pkgList) {
        for (AppPrivacyListener l : privacyListeners) {
            l.onAppPrivacyKept(pkgList);
        }
        notifyStatusChanged(STATUS_RISKY_COUNT);
    }

    /** The apps are gone from the device: they leave the lists. */
    public void onAppsRemoved(List<String> pkgList) {
        AppListRefresher.getInstance(context).remove(pkgList);
        com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).notifyReputationRemoved(pkgList);
        for (AppPrivacyListener l : privacyListeners) {
            l.onAppPrivacyRemoved(pkgList);
        }
        notifyStatusChanged(STATUS_RISKY_COUNT);
    }

    void notifyStatusChanged(int statusFlag) {
        for (AppPrivacyListener l : privacyListeners) {
            l.onAPStatusChanged(statusFlag);
        }
    }

    /** Remembers an app the user asked to remove. */
    public void addUserClickedApp(String pkgName) {
        AppTrustManager.getInstance(context).addUserClickedApp(pkgName);
    }

    /** The all-apps list order: 2 risk high to low (the default), 1 low to high, 3 category, 4 exposure group, 5 system apps. */
    public int getSortType() {
        return context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).getInt("sort_type", 2);
    }

    public void setSortType(int sortType) {
        context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).edit().putInt("sort_type", sortType).apply();
    }

    /** Ratings given in another language than the device's are asked again (the cloud session takes the device's locale). */
    public void checkLocale() {
        java.util.Locale locale = java.util.Locale.getDefault();
        com.zenrivio.cloudscan.mc20.CloudScanSession session =
                com.zenrivio.cloudscan.mc20.CloudScanClient.getInstance(context).getSession();
        if (!locale.equals(session.getLocale())) {
            com.zenrivio.AppPrivacy.manager.AppPrivacyManager.getInstance(context).setLocale(locale);
        }
    }

    /** When the last full scan finished (0: never). */
    public long getLastScanTime() {
        return context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).getLong("last_scan_time", 0L);
    }

    /** The first full scan: 0 not started, 1 running, 2 finished. */
    public int getInitialScanState() {
        if (getScanMode() == 0) {
            return 2;
        }
        return isBusy() ? 1 : 0;
    }

    /** The apps the user still has to review: the risky ones not kept. */
    public int getAppsToReviewCount() {
        return getRiskyAppCount();
    }

    /** The privacy screen reminds the user to turn the auto scan on, until the user answers No. */
    public boolean isAutoScanReminderEnabled() {
        return context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).getBoolean("autoscan_reminder", true);
    }

    public void disableAutoScanReminder() {
        context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).edit().putBoolean("autoscan_reminder", false).apply();
    }

    /** The privacy get-started pop-up was asked for: the privacy settings show it once (nothing pending until asked). */
    public boolean isPopUpPending() {
        return context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).getBoolean("popup_pending", false);
    }

    public void setPopUpPending(boolean pending) {
        context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE).edit().putBoolean("popup_pending", pending).apply();
    }
}
