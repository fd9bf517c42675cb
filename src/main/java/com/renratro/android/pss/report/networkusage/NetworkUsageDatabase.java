/*
 * Stores per-app traffic totals, split into Wi-Fi, mobile and other columns, in an SQLite table
 * with one row per package. Beside it, a SharedPreferences file of the same name holds two values:
 * the network type of the last run and the last reset time in milliseconds. Records are read by
 * package name and written back by their row id. clearRecords and finishInitialRecording both
 * stamp the reset time; only clearRecords also zeroes the lastRxBytes and lastTxBytes columns.
 */
package com.renratro.android.pss.report.networkusage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.renratro.android.psscore.persistence.BaseDatabase;

/**
 * The per-app traffic counted by network type: one record an app in a table, and beside it the
 * network type in use at the last run and the time the traffic counters were last reset. Opened by
 * one user at a time (open() waits for the lock that close() frees).
 */
public class NetworkUsageDatabase extends BaseDatabase {

	private static final String TABLE = "network_usage";
	private static final String LAST_NETWORK_TYPE = "last_network_type";
	private static final String LAST_RESET_TIME = "last_reset_time";
	/**
	 * A SharedPreferences file named like the table, holding the two values that are not per app.
	 */
	private final SharedPreferences state;

	/**
	 * Stored by constant name, so renaming a constant makes older stored values unreadable by
	 * getLastNetworkType.
	 */
	public enum NetworkType {
		Unknown, NotConnected, Wifi, Mobile
	}

	/**
	 * id is 0 in a new record and set only when read back, since values leaves it out and the
	 * table assigns it on insert.
	 */
	public static class UsageRecord {
		public long id;
		public String packageName;
		public String applicationName;
		public long lastRxBytes;
		public long lastTxBytes;
		public long wifiBytesReceived;
		public long wifiBytesTransmitted;
		public long mobileBytesReceived;
		public long mobileBytesTransmitted;
		public long otherBytesReceived;
		public long otherBytesTransmitted;
	}

	public NetworkUsageDatabase(Context context) {
		super(context, TABLE, 1);
		state = context.getSharedPreferences(TABLE, Context.MODE_PRIVATE);
	}

	@Override
	protected String createTable() {
		// packageName is UNIQUE, so each app has at most one row; a changed record must go back
		// through updateUsageRecord.
		return "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT UNIQUE, applicationName TEXT,"
				+ " lastRxBytes INTEGER, lastTxBytes INTEGER, wifiBytesReceived INTEGER, wifiBytesTransmitted INTEGER,"
				+ " mobileBytesReceived INTEGER, mobileBytesTransmitted INTEGER, otherBytesReceived INTEGER, otherBytesTransmitted INTEGER)";
	}

	public void open() {
		initiateLock();
	}

	public long getRecordCount() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
	}

	/**
	 * Same write as updateNetworkType.
	 */
	public void initNetworkType(NetworkType type) {
		updateNetworkType(type);
	}

	public NetworkType getLastNetworkType() {
		// Unknown when nothing is stored; a stored string that names no constant makes valueOf
		// throw IllegalArgumentException.
		return NetworkType.valueOf(state.getString(LAST_NETWORK_TYPE, NetworkType.Unknown.name()));
	}

	public void updateNetworkType(NetworkType type) {
		state.edit().putString(LAST_NETWORK_TYPE, type.name()).commit();
	}

	public long getLastResetTime() {
		// 0 when no reset has been recorded; otherwise milliseconds since the epoch, unlike the
		// seconds used by the Bluetooth stores.
		return state.getLong(LAST_RESET_TIME, 0);
	}

	/** The counters restarted: each record counts again from zero, keeping the traffic it added up. */
	public void clearRecords() {
		ContentValues values = new ContentValues();
		values.put("lastRxBytes", 0L);
		values.put("lastTxBytes", 0L);
		// No selection: the zeroing applies to all rows, and the Wi-Fi, mobile and other totals
		// are left as they were.
		update(TABLE, values, null, null);
		markReset();
	}

	/** The first counters are stored: they count from now. */
	public void finishInitialRecording() {
		markReset();
	}

	private void markReset() {
		// commit writes synchronously, so the time is stored when clearRecords or
		// finishInitialRecording returns.
		state.edit().putLong(LAST_RESET_TIME, System.currentTimeMillis()).commit();
	}

	public UsageRecord getUsageRecord(String packageName) {
		Cursor cursor = getReadableDatabase().query(TABLE, null, "packageName = ?", new String[] {packageName}, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			UsageRecord record = new UsageRecord();
			// The id is read so updateUsageRecord can find the row again.
			record.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
			record.packageName = packageName;
			record.applicationName = cursor.getString(cursor.getColumnIndexOrThrow("applicationName"));
			record.lastRxBytes = cursor.getLong(cursor.getColumnIndexOrThrow("lastRxBytes"));
			record.lastTxBytes = cursor.getLong(cursor.getColumnIndexOrThrow("lastTxBytes"));
			record.wifiBytesReceived = cursor.getLong(cursor.getColumnIndexOrThrow("wifiBytesReceived"));
			record.wifiBytesTransmitted = cursor.getLong(cursor.getColumnIndexOrThrow("wifiBytesTransmitted"));
			record.mobileBytesReceived = cursor.getLong(cursor.getColumnIndexOrThrow("mobileBytesReceived"));
			record.mobileBytesTransmitted = cursor.getLong(cursor.getColumnIndexOrThrow("mobileBytesTransmitted"));
			record.otherBytesReceived = cursor.getLong(cursor.getColumnIndexOrThrow("otherBytesReceived"));
			record.otherBytesTransmitted = cursor.getLong(cursor.getColumnIndexOrThrow("otherBytesTransmitted"));
			return record;
		} finally {
			cursor.close();
		}
	}

	public void insertUsageRecord(UsageRecord record) {
		insert(TABLE, values(record));
	}

	public void updateUsageRecord(UsageRecord record) {
		// Matched by id, so the record must come from getUsageRecord; a new UsageRecord with id 0
		// matches no row, as AUTOINCREMENT ids start at 1.
		update(TABLE, values(record), "id = ?", new String[] {String.valueOf(record.id)});
	}

	private static ContentValues values(UsageRecord record) {
		ContentValues values = new ContentValues();
		values.put("packageName", record.packageName);
		values.put("applicationName", record.applicationName);
		values.put("lastRxBytes", record.lastRxBytes);
		values.put("lastTxBytes", record.lastTxBytes);
		values.put("wifiBytesReceived", record.wifiBytesReceived);
		values.put("wifiBytesTransmitted", record.wifiBytesTransmitted);
		values.put("mobileBytesReceived", record.mobileBytesReceived);
		values.put("mobileBytesTransmitted", record.mobileBytesTransmitted);
		values.put("otherBytesReceived", record.otherBytesReceived);
		values.put("otherBytesTransmitted", record.otherBytesTransmitted);
		return values;
	}
}
