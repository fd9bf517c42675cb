/*
 * Exposes the user's saved network choices as WifiNetworkEntry objects by converting them to and
 * from WifiActionRecord, which WifiActionRecorder stores under each SSID. Reads, writes and
 * deletions all go straight to a recorder made for each instance, so nothing is cached here. Each
 * observer is wrapped in a recorder listener, and the wrapper is kept in a static map keyed by the
 * observer so that removeObserver can find it and unregister it.
 */
package com.zenrivio.wifi;

import android.content.Context;

import com.zenrivio.wifi.ui.WifiActionRecorder;
import com.zenrivio.wifi.util.WifiActionRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The allowed and blocked networks, as the user's choices on the Wi-Fi alerts keep them (list type
 * = the recorded action: 1 blocked, 2 allowed).
 */
public class WifiNetworkDatabase {
    /** Hears each change of the lists. */
    public interface SavedListObserver {
        void onSavedNetworksChanged();
    }

    /**
     * Static, so an observer added through one instance can be removed through another. Each
     * addObserver call registers a new wrapper, but the map keeps only the last wrapper for each
     * observer, so removeObserver unregisters only that one.
     */
    private static final Map<SavedListObserver, WifiActionRecorder.Listener> observers =
            new ConcurrentHashMap<SavedListObserver, WifiActionRecorder.Listener>();
    private final WifiActionRecorder recorder;

    private WifiNetworkDatabase(Context context) {
        recorder = WifiActionRecorder.getInstance(context);
    }

    public static WifiNetworkDatabase getInstance(Context context) {
        return new WifiNetworkDatabase(context);
    }

    public List<WifiNetworkEntry> getAllNetworks() {
        List<WifiNetworkEntry> entries = new ArrayList<WifiNetworkEntry>();
        for (WifiActionRecord record : recorder.getRecords()) {
            WifiNetworkEntry entry = new WifiNetworkEntry();
            entry.ssid = record.ssid;
            entry.bssid = record.bssid;
            entry.listType = record.action;
            // A record with no risk type becomes 0, which addEntry reads back as the first
            // RiskType constant.
            entry.riskType = record.riskType != null ? record.riskType.ordinal() : 0;
            entry.timestamp = record.timestamp;
            entries.add(entry);
        }
        return entries;
    }

    public void addEntry(WifiNetworkEntry entry) {
        WifiActionRecord record = new WifiActionRecord();
        record.ssid = entry.ssid;
        record.bssid = entry.bssid;
        record.action = entry.listType;
        // entry.riskType is used as an index into RiskType.values(), so it must lie between 0 and
        // the constant count minus one, or this throws ArrayIndexOutOfBoundsException.
        record.riskType = com.zenrivio.sdk.wifi.result.WifiRisk.RiskType.values()[entry.riskType];
        record.timestamp = entry.timestamp;
        // The recorder keys by SSID, so adding an entry for an SSID that is already saved replaces
        // the earlier choice.
        recorder.save(record);
    }

    public void deleteNetworks(List<WifiNetworkEntry> entries) {
        List<String> ssids = new ArrayList<String>();
        for (WifiNetworkEntry entry : entries) {
            ssids.add(entry.ssid);
        }
        // Deletion goes by SSID only; the BSSID of each entry plays no part.
        recorder.removeRecords(ssids);
    }

    public void addObserver(final SavedListObserver observer) {
        WifiActionRecorder.Listener listener = new WifiActionRecorder.Listener() {
            @Override
            public void onSavedListChanged() {
                observer.onSavedNetworksChanged();
            }
        };
        observers.put(observer, listener);
        recorder.addListener(listener);
    }

    public void removeObserver(SavedListObserver observer) {
        WifiActionRecorder.Listener listener = observers.remove(observer);
        if (listener != null) {
            recorder.removeListener(listener);
        }
    }
}
