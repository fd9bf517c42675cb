/*
 * Caches per-package scan results in the private delta_app_scan preferences file. Scanners queue
 * ScannedAppInfo records with queueScannedApp, saveScannedApp writes the whole queue as one JSON
 * string per package name and empties it, and getScannedAppInfo fills a record's results only when
 * its size, modification time and version all match the stored ones. One shared instance guards
 * the queue and preferences with its monitor.
 */
package com.zenrivio.dsf.deltaappscan;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.mcs.McsScanBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Records of apps already scanned, so that an unchanged app (same APK size, modification time and
 * signature version) need not be scanned again by the local scanners.
 */
public final class DeltaAppScan {
    private static final String PREFS = "delta_app_scan";
    private static DeltaAppScan instance;

    private final SharedPreferences prefs;
    private final List<ScannedAppInfo> queue = new ArrayList<ScannedAppInfo>();

    private DeltaAppScan(Context context) {
        // The application context keeps the singleton from holding on to an activity or service.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized DeltaAppScan getInstance(Context context) {
        if (instance == null) {
            instance = new DeltaAppScan(context);
        }
        return instance;
    }

    public synchronized void queueScannedApp(ScannedAppInfo info) {
        queue.add(info);
    }

    public synchronized boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    public synchronized void saveScannedApp() {
        // Records are staged in one editor and applied together; a later queue entry for the same
        // package replaces the earlier one.
        SharedPreferences.Editor editor = prefs.edit();
        for (ScannedAppInfo info : queue) {
            try {
                JSONObject o = new JSONObject();
                o.put("size", info.apkSize);
                o.put("modified", info.apkModified);
                o.put("ver", info.datVersion);
                o.put("subItems", info.subItems);
                o.put("hash", info.appHash);
                JSONArray dets = new JSONArray();
                if (info.detection != null) {
                    for (McsScanBase.Detection d : info.detection) {
                        dets.put(new JSONObject().put("name", d.getName()).put("variant", d.getVariant())
                                .put("scanner", d.getScannerID()).put("element", d.getElementName())
                                .put("type", d.getType()).put("purpose", d.getPurpose()));
                    }
                }
                o.put("detections", dets);
                editor.putString(info.pkgName, o.toString());
            } catch (JSONException e) {
                // skip this record
            }
        }
        editor.apply();
        // The queue is cleared even for records skipped by a JSON error, so those are not retried.
        queue.clear();
    }

    /** Fills in the recorded result when the app is unchanged since; false when it has no record. */
    public synchronized boolean getScannedAppInfo(ScannedAppInfo info) {
        if (info == null) {
            return false;
        }
        String stored = prefs.getString(info.pkgName, null);
        if (stored == null) {
            return false;
        }
        try {
            JSONObject o = new JSONObject(stored);
            // Any change in APK size, modification time or version string counts as a different
            // app, so the caller must scan again.
            if (o.getLong("size") != info.apkSize || o.getLong("modified") != info.apkModified
                    || !o.getString("ver").equals(info.datVersion)) {
                return false;
            }
            info.subItems = o.getLong("subItems");
            // A null put at save time leaves the key out of the JSON, so optString falls back to
            // null here.
            info.appHash = o.optString("hash", null);
            JSONArray dets = o.getJSONArray("detections");
            List<McsScanBase.Detection> list = new ArrayList<McsScanBase.Detection>();
            for (int i = 0; i < dets.length(); i++) {
                JSONObject d = dets.getJSONObject(i);
                list.add(new McsScanBase.Detection(d.getString("name"), d.optString("variant", null),
                        d.getInt("scanner"), 0, d.optString("element", null), d.getInt("type"),
                        d.getInt("purpose")));
            }
            // No stored detections come back as a null array, not an empty one.
            info.detection = list.isEmpty() ? null : list.toArray(new McsScanBase.Detection[list.size()]);
            return true;
        } catch (JSONException e) {
            // A record that cannot be parsed is treated as missing.
            return false;
        }
    }

    public synchronized void clearAppRecords() {
        queue.clear();
        // Removes every stored record, so each app is scanned afresh.
        prefs.edit().clear().apply();
    }
}
