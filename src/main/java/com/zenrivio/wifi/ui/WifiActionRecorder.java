package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.wifi.util.SavedNetwork;
import com.zenrivio.wifi.util.WifiActionRecord;
import com.zenrivio.wifi.util.WifiUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the user's last choice (block or trust) for each network, by SSID; these are the user's
 * saved networks.
 */
public class WifiActionRecorder {
    /** Hears each change of the saved networks. */
    public interface Listener {
        void onSavedListChanged();
    }

    private static final List<Listener> listeners = new SnapshotArrayList<Listener>();
    private final Context context;
    private final SharedPreferences prefs;

    private WifiActionRecorder(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("wifi_action_records", Context.MODE_PRIVATE);
    }

    public static WifiActionRecorder getInstance(Context context) {
        return new WifiActionRecorder(context);
    }

    public void save(WifiActionRecord record) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", record.action).put("time", record.timestamp).put("bssid", record.bssid);
            if (record.riskType != null) {
                json.put("risk", record.riskType.name());
            }
        } catch (JSONException e) {
            return;
        }
        prefs.edit().putString(record.ssid, json.toString()).commit();
        notifyListeners();
    }

    /** The last action recorded for the network, 0 when none. */
    int getAction(String ssid) {
        JSONObject json = read(prefs.getString(ssid, null));
        return json != null ? json.optInt("action", 0) : 0;
    }

    /** The user already chose (blocked or trusted) on the network for this risk. */
    public boolean hasRecord(String ssid, WifiRisk.RiskType riskType) {
        JSONObject json = read(prefs.getString(ssid, null));
        return json != null && riskType != null && riskType.name().equals(json.optString("risk", null));
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The networks the user trusted or blocked; the one the device is on is marked connected. */
    public List<SavedNetwork> getSavedNetworks() {
        List<SavedNetwork> networks = new ArrayList<SavedNetwork>();
        for (WifiActionRecord record : getRecords()) {
            SavedNetwork network = new SavedNetwork();
            network.ssid = record.ssid;
            network.actionTime = record.timestamp;
            network.connectionState = WifiUtils.isConnectedTo(context, record.ssid) ? 1 : 0;
            network.riskType = record.riskType;
            networks.add(network);
        }
        return networks;
    }

    public void removeSavedNetworks(List<SavedNetwork> networks) {
        List<String> ssids = new ArrayList<String>();
        for (SavedNetwork network : networks) {
            ssids.add(network.ssid);
        }
        removeRecords(ssids);
    }

    /** Every recorded choice, one per network. */
    public List<WifiActionRecord> getRecords() {
        List<WifiActionRecord> records = new ArrayList<WifiActionRecord>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            JSONObject json = read(String.valueOf(entry.getValue()));
            if (json == null) {
                continue;
            }
            WifiActionRecord record = new WifiActionRecord();
            record.ssid = entry.getKey();
            record.bssid = json.optString("bssid", null);
            record.action = json.optInt("action", 0);
            record.timestamp = json.optLong("time", 0L);
            String risk = json.optString("risk", null);
            record.riskType = risk != null ? WifiRisk.RiskType.valueOf(risk) : null;
            records.add(record);
        }
        return records;
    }

    public void removeRecords(List<String> ssids) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String ssid : ssids) {
            editor.remove(ssid);
        }
        editor.commit();
        notifyListeners();
    }

    private static JSONObject read(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onSavedListChanged();
        }
    }
}
