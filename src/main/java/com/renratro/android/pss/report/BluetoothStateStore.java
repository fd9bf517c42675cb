package com.renratro.android.pss.report;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Bluetooth collection's counters, kept across intents in the shared preferences: devices and
 * discovery cycles recorded, the start time (seconds) of the discovery cycle in progress and the
 * devices found in it.
 */
public class BluetoothStateStore {

	private static BluetoothStateStore instance;
	private final SharedPreferences prefs;

	private BluetoothStateStore(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("bluetooth_state", Context.MODE_PRIVATE);
	}

	public static synchronized BluetoothStateStore getInstance(Context context) {
		if (instance == null || instance.prefs != context.getApplicationContext()
				.getSharedPreferences("bluetooth_state", Context.MODE_PRIVATE)) {
			instance = new BluetoothStateStore(context);
		}
		return instance;
	}

	public int getDeviceCount() {
		return prefs.getInt("device_count", 0);
	}

	public void setDeviceCount(int count) {
		prefs.edit().putInt("device_count", count).commit();
	}

	public int getDiscoveryCount() {
		return prefs.getInt("discovery_count", 0);
	}

	public void setDiscoveryCount(int count) {
		prefs.edit().putInt("discovery_count", count).commit();
	}

	public long getDiscoveryStartTime() {
		return prefs.getLong("discovery_start_time", 0);
	}

	public void setDiscoveryStartTime(long seconds) {
		prefs.edit().putLong("discovery_start_time", seconds).commit();
	}

	public int getFoundDeviceCount() {
		return prefs.getInt("found_device_count", 0);
	}

	public void setFoundDeviceCount(int count) {
		prefs.edit().putInt("found_device_count", count).commit();
	}
}
