/*
 * Stores each package's device access states in a one-table SQLite database, as a single text
 * column keyed by package name. update flattens a record's SparseIntArray into "device:state"
 * pairs, and toRecord parses them back, so get, update and the iteration calls share one encoding.
 * Iteration keeps an open cursor in mIteration between calls: beginIteration first, then hasNext
 * and next in turn, then endIteration to close it.
 */
package com.zenrivio.appops.devicecontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;

/**
 * Keeps the AppOps device states that must survive a restart: one record a package (or the
 * block-all key) with its device states.
 */
public class AppOpsDeviceAccessDB extends SQLiteOpenHelper {

    public static class Record {
        public final String pkgName;
        /**
         * Maps device to state. Entries are written in SparseIntArray key order, so {3→2, 7→4} is
         * stored as "3:2,7:4".
         */
        public SparseIntArray permissions = new SparseIntArray();

        public Record(String pkgName) {
            this.pkgName = pkgName;
        }
    }

    private Cursor mIteration;

    public AppOpsDeviceAccessDB(Context context) {
        this(context, "appops_device_access.db");
    }

    /** The same table in another file (the ASF provider's). */
    protected AppOpsDeviceAccessDB(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE access (pkg TEXT PRIMARY KEY, permissions TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when the package has no row.
     */
    public Record get(String pkgName) {
        Cursor c = getReadableDatabase().query("access", new String[] {"pkg", "permissions"}, "pkg = ?",
                new String[] {pkgName}, null, null, null);
        try {
            return c.moveToFirst() ? toRecord(c) : null;
        } finally {
            c.close();
        }
    }

    public void update(Record record) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < record.permissions.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(record.permissions.keyAt(i)).append(':').append(record.permissions.valueAt(i));
        }
        ContentValues values = new ContentValues();
        values.put("pkg", record.pkgName);
        values.put("permissions", sb.toString());
        // CONFLICT_REPLACE makes this an insert-or-replace on the pkg primary key, so the
        // package's whole stored state is overwritten. An empty array stores an empty string.
        getWritableDatabase().insertWithOnConflict("access", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String pkgName) {
        getWritableDatabase().delete("access", "pkg = ?", new String[] {pkgName});
    }

    public void clearDB() {
        getWritableDatabase().delete("access", null, null);
    }

    public void beginIteration() {
        // Closes any cursor left from an earlier pass, so only one stays open.
        endIteration();
        mIteration = getReadableDatabase().query("access", new String[] {"pkg", "permissions"}, null, null,
                null, null, null);
    }

    public boolean hasNext() {
        // A fresh cursor sits at position -1. With two rows this is true at -1 and 0 and false at
        // 1, so next is called once per row. It is false before beginIteration and after
        // endIteration.
        return mIteration != null && mIteration.getPosition() < mIteration.getCount() - 1;
    }

    /**
     * Call only after hasNext returned true; it advances the shared cursor.
     */
    public Record next() {
        mIteration.moveToNext();
        return toRecord(mIteration);
    }

    public void endIteration() {
        if (mIteration != null) {
            mIteration.close();
            mIteration = null;
        }
    }

    private static Record toRecord(Cursor c) {
        Record record = new Record(c.getString(0));
        String permissions = c.getString(1);
        // An empty column means a record with no states. Splitting it would give one empty pair
        // that parseInt cannot read.
        if (!permissions.isEmpty()) {
            for (String pair : permissions.split(",")) {
                int colon = pair.indexOf(':');
                record.permissions.put(Integer.parseInt(pair.substring(0, colon)),
                        Integer.parseInt(pair.substring(colon + 1)));
            }
        }
        return record;
    }
}
