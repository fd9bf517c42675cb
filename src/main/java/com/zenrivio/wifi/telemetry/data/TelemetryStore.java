package com.zenrivio.wifi.telemetry.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.wsstorage.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The threats found since the last daily telemetry, each with the user's action, and the location
 * of each access point (kept in the settings as "latitude,longitude" under its BSSID).
 */
public class TelemetryStore {
    private final Context context;
    private SharedPreferences prefs;
    private final ArrayList<TelemetryEvent> events = new ArrayList<>();

    public TelemetryStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public void init() {
        prefs = context.getSharedPreferences("wifi_telemetry", Context.MODE_PRIVATE);
    }

    /** A threat was found on a network: it counts for the day and waits for the user's action. */
    public void recordThreat(String ssid, String bssid, String type, long foundTime) {
        try {
            JSONObject threat = new JSONObject().put("trigger", type).put("label", "None")
                    .put("bssid", bssid).put("ssid", ssid).put("time", foundTime);
            prefs.edit().putString("threat." + foundTime + "." + bssid, threat.toString())
                    .putString("last", "threat." + foundTime + "." + bssid).commit();
        } catch (JSONException ignored) {
        }
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setThreatCount(settings.getThreatCount() + 1);
    }

    /** The user's action on the latest threat. */
    public void reportAction(String action) {
        String key = prefs.getString("last", null);
        String json = key == null ? null : prefs.getString(key, null);
        if (json != null) {
            try {
                prefs.edit().putString(key, new JSONObject(json).put("label", action).toString()).commit();
            } catch (JSONException ignored) {
            }
        }
    }

    public void saveLocation(String bssid, double latitude, double longitude) {
        SettingsStore.getInstance(context).putString(bssid, latitude + "," + longitude);
    }

    /** Reads the stored threats into events. */
    public void prepare() {
        if (prefs == null) {
            init();
        }
        events.clear();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("threat.")) {
                try {
                    JSONObject t = new JSONObject(prefs.getString(key, "{}"));
                    events.add(new TelemetryEvent(t.optString("trigger"), t.optString("label"),
                            t.optString("bssid"), t.optString("ssid"), t.optLong("time")));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    public ArrayList<TelemetryEvent> getEvents() {
        return events;
    }

    public void clear() {
        if (prefs == null) {
            init();
        }
        prefs.edit().clear().commit();
        events.clear();
    }
}
