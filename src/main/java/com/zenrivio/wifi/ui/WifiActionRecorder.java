package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.wifi.util.WifiActionRecord;

/**
 * Keeps the user's last choice (block or trust) for each network, by SSID.
 */
public class WifiActionRecorder {
    private final SharedPreferences prefs;

    private WifiActionRecorder(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("wifi_action_records", Context.MODE_PRIVATE);
    }

    public static WifiActionRecorder getInstance(Context context) {
        return new WifiActionRecorder(context);
    }

    public void save(WifiActionRecord record) {
        prefs.edit().putInt(record.ssid, record.action).putLong(record.ssid + ".time", record.timestamp).commit();
    }

    /** The last action recorded for the network, 0 when none. */
    int getAction(String ssid) {
        return prefs.getInt(ssid, 0);
    }
}
