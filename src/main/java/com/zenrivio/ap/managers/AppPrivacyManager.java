package com.zenrivio.ap.managers;

import android.content.Context;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanStats;
import com.zenrivio.AppPrivacy.data.CloudScanStore;
import com.zenrivio.cloudscan.mc20.BaseReputation;
import com.zenrivio.cloudscan.mc20.CloudScanRegistry;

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
                            .putBoolean("initial_scan_done", true).apply();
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
}
