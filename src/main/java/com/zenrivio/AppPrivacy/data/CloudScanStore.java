/*
 * Keeps each scan's four counts as ints in a private preferences file, under keys made of the
 * scope id and a suffix. For example, scope 1 uses "1.high", "1.medium", "1.low" and "1.total".
 */
package com.zenrivio.AppPrivacy.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanInfo;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanStats;

/** The privacy scans' counts, kept by scope id so a scan's progress outlives the process. */
public class CloudScanStore {
    private static CloudScanStore instance;
    private final SharedPreferences prefs;

    private CloudScanStore(Context context) {
        prefs = context.getSharedPreferences("ap_cloudscan", Context.MODE_PRIVATE);
    }

    public static synchronized CloudScanStore getInstance(Context context) {
        if (instance == null) {
            instance = new CloudScanStore(context.getApplicationContext());
        }
        return instance;
    }

    public CloudScanInfo getCloudScanInfo(int scopeId) {
        // The total key alone marks an entry as stored. Without it the scope gives null; with it,
        // any other count that is missing reads as 0.
        if (!prefs.contains(scopeId + ".total")) {
            return null;
        }
        return new CloudScanInfo(new CloudScanStats(prefs.getInt(scopeId + ".high", 0),
                prefs.getInt(scopeId + ".medium", 0), prefs.getInt(scopeId + ".low", 0),
                prefs.getInt(scopeId + ".total", 0)));
    }

    public void putCloudScanStats(int scopeId, CloudScanStats stats) {
        // All four counts go in one edit. With apply, the in-memory values change at once and the
        // disk write runs in the background.
        prefs.edit().putInt(scopeId + ".high", stats.getHighRiskCount())
                .putInt(scopeId + ".medium", stats.getMediumRiskCount())
                .putInt(scopeId + ".low", stats.getLowRiskCount())
                .putInt(scopeId + ".total", stats.getTotalCount()).apply();
    }
}
