/*
 * Caches SSL check verdicts in a SQLite table keyed by BSSID, so a network checked recently can be
 * looked up instead of checked again. One helper is shared per application; addHistory writes a
 * verdict and getHistory reads it back only while it is younger than the age the caller passes.
 */
package com.zenrivio.sdk.wifi.impl.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SSL check verdicts per BSSID, each valid for its time to live.
 */
public class LocalHistoryDB extends SQLiteOpenHelper {
    /**
     * Shared helper, replaced when getInstance sees a different application context.
     */
    private static LocalHistoryDB instance;
    /** The application the instance belongs to; a new application gets a new instance. */
    private static Context owner;

    /** type: 0 clean, 1 SSL strip, 2 SSL split; time and ttl in milliseconds. */
    public static class APHistory {
        public String SSID;
        public String BSSID;
        public int type;
        public long time;
        public long ttl;

        @Override
        public String toString() {
            return "APHistory{" + SSID + ", " + BSSID + ", type=" + type + ", time=" + time + ", ttl=" + ttl + "}";
        }
    }

    private LocalHistoryDB(Context context) {
        super(context.getApplicationContext(), "wifi_ap_history.db", null, 1);
    }

    public static synchronized LocalHistoryDB getInstance(Context context) {
        // Application contexts are compared by identity, so calls from any component of the same
        // app reuse one helper, and only a different application object builds a new one.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new LocalHistoryDB(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ap_history (bssid TEXT PRIMARY KEY, ssid TEXT, type INTEGER, time INTEGER, ttl INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void addHistory(APHistory history) {
        ContentValues values = new ContentValues();
        values.put("bssid", history.BSSID);
        values.put("ssid", history.SSID);
        values.put("type", history.type);
        values.put("time", history.time);
        values.put("ttl", history.ttl);
        // With CONFLICT_REPLACE the BSSID primary key keeps only the latest verdict: a second
        // write for the same BSSID overwrites the first row.
        getWritableDatabase().insertWithOnConflict("ap_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The verdict for this BSSID if it is younger than ttl, else null. */
    public synchronized APHistory getHistory(String bssid, long ttl) {
        // Only a row newer than now minus ttl matches: with now 10,000,000 and ttl 3,600,000 the
        // row needs a time above 6,400,000. The age limit comes from the argument, while the
        // stored ttl is only copied out; the try block closes the cursor.
        try (Cursor c = getReadableDatabase().query("ap_history", new String[] {"ssid", "type", "time", "ttl"},
                "bssid = ? AND time > ?", new String[] {bssid, String.valueOf(System.currentTimeMillis() - ttl)},
                null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            APHistory history = new APHistory();
            history.BSSID = bssid;
            history.SSID = c.getString(0);
            history.type = c.getInt(1);
            history.time = c.getLong(2);
            history.ttl = c.getLong(3);
            return history;
        }
    }
}
