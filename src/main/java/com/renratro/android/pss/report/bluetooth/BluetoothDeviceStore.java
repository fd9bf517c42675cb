/*
 * Keeps one SQLite row per Bluetooth device, keyed by its address, and maps it to and from the
 * mutable DeviceRecord. getDevice reads a row back into a new record, insertDevice adds one and
 * updateDevice rewrites every column of the row with the same address. Both writes go through
 * values, so the columns written always match those getDevice reads. The time lists are stored as
 * JSON text just as the caller gives them and are not parsed here; LongListToken is their list
 * type.
 */
package com.renratro.android.pss.report.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renratro.android.psscore.persistence.BaseDatabase;

/**
 * One record a Bluetooth device (by address): what it is, the pairing variant asked for, and its
 * connection and pairing times as JSON arrays of seconds.
 */
public class BluetoothDeviceStore extends BaseDatabase {

	/**
	 * Also passed as the first argument to BaseDatabase.
	 */
	private static final String TABLE = "bluetooth_devices";

	public static class DeviceRecord {
		public String address;
		public String name;
		/**
		 * deviceType and pairingVariant start at -1 in a new record; the other ints start at 0.
		 */
		public int deviceType = -1;
		public int deviceClass;
		public int majorDeviceClass;
		public int pairingVariant = -1;
		public String connectedTimes;
		public String disconnectedTimes;
		public String pairedTimes;
		public String unpairedTimes;
	}

	public BluetoothDeviceStore(Context context) {
		super(context, TABLE, 1);
	}

	@Override
	protected String createTable() {
		// address is the primary key, so the table holds at most one row per device and a second
		// insert for the same address conflicts with it.
		return "CREATE TABLE " + TABLE + " (address TEXT PRIMARY KEY, name TEXT, deviceType INTEGER, deviceClass INTEGER,"
				+ " majorDeviceClass INTEGER, pairingVariant INTEGER, connectedTimes TEXT, disconnectedTimes TEXT,"
				+ " pairedTimes TEXT, unpairedTimes TEXT)";
	}

	public DeviceRecord getDevice(String address) {
		Cursor cursor = getReadableDatabase().query(TABLE, null, "address = ?", new String[] {address}, null, null, null);
		try {
			// An unknown address gives null rather than an empty record.
			if (!cursor.moveToFirst()) {
				return null;
			}
			DeviceRecord record = new DeviceRecord();
			record.address = address;
			record.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			record.deviceType = cursor.getInt(cursor.getColumnIndexOrThrow("deviceType"));
			record.deviceClass = cursor.getInt(cursor.getColumnIndexOrThrow("deviceClass"));
			record.majorDeviceClass = cursor.getInt(cursor.getColumnIndexOrThrow("majorDeviceClass"));
			record.pairingVariant = cursor.getInt(cursor.getColumnIndexOrThrow("pairingVariant"));
			record.connectedTimes = cursor.getString(cursor.getColumnIndexOrThrow("connectedTimes"));
			record.disconnectedTimes = cursor.getString(cursor.getColumnIndexOrThrow("disconnectedTimes"));
			record.pairedTimes = cursor.getString(cursor.getColumnIndexOrThrow("pairedTimes"));
			record.unpairedTimes = cursor.getString(cursor.getColumnIndexOrThrow("unpairedTimes"));
			return record;
		} finally {
			cursor.close();
		}
	}

	public void insertDevice(DeviceRecord record) {
		insert(TABLE, values(record));
	}

	public void updateDevice(DeviceRecord record) {
		// Matched by address, so record.address must be set; if no row has it, nothing is written
		// and no row is added.
		update(TABLE, values(record), "address = ?", new String[] {record.address});
	}

	private static ContentValues values(DeviceRecord record) {
		ContentValues values = new ContentValues();
		values.put("address", record.address);
		values.put("name", record.name);
		values.put("deviceType", record.deviceType);
		values.put("deviceClass", record.deviceClass);
		values.put("majorDeviceClass", record.majorDeviceClass);
		values.put("pairingVariant", record.pairingVariant);
		values.put("connectedTimes", record.connectedTimes);
		values.put("disconnectedTimes", record.disconnectedTimes);
		values.put("pairedTimes", record.pairedTimes);
		values.put("unpairedTimes", record.unpairedTimes);
		return values;
	}
}
