/*
 * Keeps one SQLite table of Wi-Fi visits, each row an SSID, a protected flag stored as 1 or 0 and
 * a time as a long, behind one helper per application context. addLog appends rows; the readers
 * count or list rows whose time is at or after a cut-off, and deleteLogsOlderThan drops the rows
 * before one, so a caller passing the same cut-off to both sees exactly the rows that are kept.
 */
package com.zenrivio.verizon.vpn.storageManager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.verizon.vpn.storageManager.helper.NetworkLogEntry;

import java.util.ArrayList;

/**
 * The log of networks joined (one row per network and time), kept 24 hours by the log cleaner.
 */
public class NetworkLogStorage extends SQLiteOpenHelper {
    private static NetworkLogStorage instance;
    /** The application the instance belongs to; a new application gets a new instance. */
    private static Context owner;

    private NetworkLogStorage(Context context) {
        // Schema version 1; onUpgrade is empty, so raising the version without filling it would
        // leave the table unchanged.
        super(context, "network_log.db", null, 1);
    }

    public static synchronized NetworkLogStorage getInstance(Context context) {
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new NetworkLogStorage(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE network_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT, protected INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void addLog(String ssid, boolean isProtected, long time) {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("protected", isProtected ? 1 : 0);
        values.put("time", time);
        getWritableDatabase().insert("network_log", null, values);
    }

    public synchronized ArrayList<NetworkLogEntry> getLogsSince(long time) {
        ArrayList<NetworkLogEntry> entries = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("network_log", new String[] {"ssid", "protected", "time"},
                "time >= ?", new String[] {String.valueOf(time)}, null, null, "time ASC")) {
            while (c.moveToNext()) {
                // Rows come back oldest first; a protected value other than 1 reads as not
                // protected.
                entries.add(new NetworkLogEntry(c.getString(0), c.getInt(1) == 1, c.getLong(2)));
            }
        }
        return entries;
    }

    private long count(String where, String... args) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "network_log", where, args);
    }

    public synchronized int getLogCountSince(long time) {
        return (int) count("time >= ?", String.valueOf(time));
    }

    /**
     * Each count applies the same time >= cut-off filter, so protected plus unprotected equals
     * getLogCountSince while only 0 and 1 are stored.
     */
    public synchronized int getProtectedCount(long time) {
        return (int) count("time >= ? AND protected = 1", String.valueOf(time));
    }

    public synchronized int getUnprotectedCount(long time) {
        return (int) count("time >= ? AND protected = 0", String.valueOf(time));
    }

    /** Distinct networks joined since time. */
    public synchronized int getNetworkCount(long time) {
        // COUNT(DISTINCT) skips null SSIDs and counts a repeated SSID once; rows A, A, B give 2.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(DISTINCT ssid) FROM network_log WHERE time >= ?",
                new String[] {String.valueOf(time)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized void deleteLogsOlderThan(long time) {
        // Strict less-than: a row exactly at time is kept, matching the readers' >=.
        getWritableDatabase().delete("network_log", "time < ?", new String[] {String.valueOf(time)});
    }
}
