/*
 * Keeps one SQLite row per Bluetooth discovery cycle, keyed by its start time in seconds, and maps
 * it to and from DiscoveryState. A cycle is inserted once and later rewritten in full with
 * updateDiscovery, which finds the row by the same start time. pairedDevices is JSON text stored
 * as given.
 */
package com.renratro.android.pss.report.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renratro.android.psscore.persistence.BaseDatabase;

/**
 * One record a Bluetooth discovery cycle, by its start time (seconds): its end, the paired
 * devices' addresses (JSON) and how many devices it found.
 */
public class DiscoveryStore extends BaseDatabase {

	private static final String TABLE = "bluetooth_discoveries";

	public static class DiscoveryState {
		public long startTime;
		public long endTime;
		public String pairedDevices;
		public int devicesDiscoveredCount;
	}

	public DiscoveryStore(Context context) {
		super(context, TABLE, 1);
	}

	@Override
	protected String createTable() {
		// startTime is the primary key, so two cycles starting within the same second would share
		// one key.
		return "CREATE TABLE " + TABLE + " (startTime INTEGER PRIMARY KEY, endTime INTEGER, pairedDevices TEXT,"
				+ " devicesDiscoveredCount INTEGER)";
	}

	public DiscoveryState getDiscovery(long startTime) {
		// The long key is passed as text, since selection arguments are strings; SQLite's integer
		// affinity on the column makes it compare by numeric value.
		Cursor cursor = getReadableDatabase().query(TABLE, null, "startTime = ?", new String[] {String.valueOf(startTime)},
				null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				// No cycle with that start time gives null.
				return null;
			}
			DiscoveryState state = new DiscoveryState();
			state.startTime = startTime;
			state.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("endTime"));
			state.pairedDevices = cursor.getString(cursor.getColumnIndexOrThrow("pairedDevices"));
			state.devicesDiscoveredCount = cursor.getInt(cursor.getColumnIndexOrThrow("devicesDiscoveredCount"));
			return state;
		} finally {
			cursor.close();
		}
	}

	public void insertDiscovery(DiscoveryState state) {
		insert(TABLE, values(state));
	}

	public void updateDiscovery(DiscoveryState state) {
		update(TABLE, values(state), "startTime = ?", new String[] {String.valueOf(state.startTime)});
	}

	private static ContentValues values(DiscoveryState state) {
		ContentValues values = new ContentValues();
		values.put("startTime", state.startTime);
		values.put("endTime", state.endTime);
		values.put("pairedDevices", state.pairedDevices);
		values.put("devicesDiscoveredCount", state.devicesDiscoveredCount);
		return values;
	}
}
