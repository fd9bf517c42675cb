/*
 * A singleton that registers itself with the privacy manager's scan listeners on first creation.
 * It keeps one listener list, which accepts only task id 1. The start callback reaches only
 * listeners of the extended interface. Progress reaches every listener as a reputation built from
 * the app list. The finish callback reaches every listener with status 0 and the counts stored
 * under scope 1.
 */
package com.zenrivio.AppPrivacy.manager;

import android.content.Context;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanInfo;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanner.CloudScanListener;
import com.zenrivio.AppPrivacy.data.CloudScanStore;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppListRefresher;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.AppReputation;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the privacy full scan (task 1) to the screens' scan listeners: its start, each rated
 * app's reputation and its end with the scan's counts.
 */
public class CloudScanManager implements AppPrivacyManager.ScanListener {
    /** The full scan's task id and the scope its counts are kept under. */
    public static final int TASK_FULL_SCAN = 1;
    private static CloudScanManager instance;
    private final Context context;
    private final CopyOnWriteArrayList<CloudScanListener> listeners = new CopyOnWriteArrayList<CloudScanListener>();

    private CloudScanManager(Context context) {
        this.context = context;
    }

    public static synchronized CloudScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudScanManager(context.getApplicationContext());
            AppPrivacyManager.getInstance(context).addScanListener(instance);
        }
        return instance;
    }

    public boolean registerListener(int taskId, CloudScanListener listener) {
        // Any other task id, a null listener or a listener already present returns false.
        return taskId == TASK_FULL_SCAN && listener != null && listeners.addIfAbsent(listener);
    }

    public boolean unregisterListener(int taskId, CloudScanListener listener) {
        return taskId == TASK_FULL_SCAN && listeners.remove(listener);
    }

    @Override
    public void onScanStart() {
        for (CloudScanListener l : listeners) {
            // Only listeners of the extended interface have onStart; plain ones miss the start.
            if (l instanceof com.zenrivio.AppPrivacy.cloudscan.listener.CloudScanListener) {
                ((com.zenrivio.AppPrivacy.cloudscan.listener.CloudScanListener) l).onStart();
            }
        }
    }

    @Override
    public void onScanProgress(int current, int total, String appName) {
        AppReputation reputation = new AppReputation(null);
        // An app not found by name still reaches listeners, but as a reputation with no package,
        // rating or score set here.
        AppData app = AppListRefresher.getInstance(context).findByName(appName);
        if (app != null) {
            reputation.pkgName = app.pkgName;
            reputation.rating = app.appRating;
            reputation.score = app.appScore;
        }
        for (CloudScanListener l : listeners) {
            l.onReputationReceived(reputation, current, total);
        }
    }

    @Override
    public void onScanFinish() {
        // The task id is also the store scope; the result is null when no counts are stored.
        CloudScanInfo info = CloudScanStore.getInstance(context).getCloudScanInfo(TASK_FULL_SCAN);
        CloudScanResult result = info == null ? null : new CloudScanResult(info.getStats());
        for (CloudScanListener l : listeners) {
            // The status is 0 for every finish reported here.
            l.onFinish(0, result);
        }
    }
}
