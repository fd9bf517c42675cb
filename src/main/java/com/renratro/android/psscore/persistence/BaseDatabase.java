/*
 * Wraps an Android SQLite helper whose schema comes from the SQL that a subclass returns from
 * createTable, and rebuilds that schema on any version change. Single-row insert, update and
 * delete each run in their own transaction while holding this instance's monitor. Separately, a
 * flag shared by all instances and guarded by a static monitor gives callers an exclusive lock:
 * initiateLock takes it, and close clears it and wakes a waiter.
 */
package com.renratro.android.psscore.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDatabase extends SQLiteOpenHelper {
	/**
	 * Maximum time, in milliseconds, that initiateLock keeps waiting for the flag: 300000 ms is
	 * five minutes.
	 */
	private static final long WAIT_TIME = 300000;
	/**
	 * Shared by every instance: the array itself is the monitor, and element 0 is true while some
	 * caller holds the lock.
	 */
	private static final boolean[] LOCK = new boolean[1];

	public BaseDatabase(Context context, String DATABASE_NAME, int DATABASE_VERSION) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Subclasses override createTable to supply the statement run here.
		db.execSQL(createTable());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + getDatabaseName());
		// Create tables again
		onCreate(db);

	}

	protected String createTable() {
		return null;
	}

	@Override
	public void close() {
		synchronized (this) {
			super.close();
			synchronized (LOCK) {
				// The flag is cleared only after the helper has closed. notify wakes one waiter,
				// and other waiters see the change on their next 100 ms poll.
				LOCK[0] = false;
				LOCK.notify();
			}
		}
	}

	/**
	 * Blocks until the shared flag is clear, then sets it. The 100 ms timed waits make the loop
	 * re-check the elapsed time, so once more than WAIT_TIME has passed it throws instead of
	 * waiting on. An interrupt only ends the current wait.
	 */
	public void initiateLock() throws IllegalMonitorStateException {
			synchronized (LOCK) {
				long startTime = System.currentTimeMillis();
				while (LOCK[0]) {
					long time = System.currentTimeMillis() - startTime;
					if (time > WAIT_TIME) {
						throw new IllegalMonitorStateException(String.format("Unable to obtain the lock within %d ms.", time));
					}
					try {
						LOCK.wait(100);
					} catch (InterruptedException e) {

					}
				}
				LOCK[0] = true;
			}
	}

	public void insert(String tableName, ContentValues values) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				// If the insert throws, endTransaction in finally runs without
				// setTransactionSuccessful and rolls the change back. Update and delete follow the
				// same pattern.
				db.beginTransaction();
				db.insert(tableName, null, values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public void update(String tableName, ContentValues values, String where, String[] whereArgs) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				db.beginTransaction();
				db.update(tableName, values, where, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public void delete(String tableName, String where, String[] selectionArgs) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(tableName, where, selectionArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

}
