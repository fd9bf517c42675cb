/*
 * Keeps a SQLite table of pending app scans, one row per package name, each with a scanners
 * bitmask and a scan type. A single instance from getInstance wraps a SQLiteOpenHelper. Each
 * public operation locks on that helper, so loads, merges and deletes never interleave. saveAll
 * merges each incoming mask into the stored one by OR and skips rows whose mask is unchanged;
 * loadAll returns every row and clearAll deletes them all. Errors are swallowed and reported only
 * through the return values.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class McsPendingScanDB {
    /**
     * One row of the PendingScan table: saveAll merges scanners into the stored bitmask by OR,
     * while scanType is stored as given.
     */
    public static class ScanItem {
        public String packageName;
        public int scanners;
        public int scanType;
    }

    private class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context.getApplicationContext(), "MCSPSCANDB", null, 1);
        }

        public void createTables(SQLiteDatabase db) {

            // pkg is the primary key, so a package has at most one row and db.replace in saveAll
            // overwrites that row instead of adding another.
            String createTable = "CREATE TABLE IF NOT EXISTS " + "PendingScan" + " ("
                            + "pkg" + " TEXT PRIMARY KEY, "
                            + "scanners" + " INTEGER NOT NULL DEFAULT 0, "
                            + "scantype" + " INTEGER NOT NULL DEFAULT 0"
                            + ");";
            createTable += " CREATE UNIQUE INDEX IF NOT EXISTS pkg_index ON PendingScan(pkg);";
            db.execSQL(createTable);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private static final String PENDING_SCAN_TABLE = "PendingScan";

    private static final String PACKAGE = "pkg";

    private static final String SCANNERS = "scanners";

    private static final String SCAN_TYPE = "scantype";

    private static McsPendingScanDB instance = null;

    private Context appContext;

    private final DbHelper helper;

    /**
     * Creates the single instance on the first call with a non-null context. A null context before
     * that returns null, and contexts passed on later calls are ignored.
     */
    public static synchronized McsPendingScanDB getInstance(Context context) {
        if (instance == null && context!=null) {
            instance = new McsPendingScanDB(context);
        }
        return instance;
    }

    private McsPendingScanDB(Context context) {
        appContext = context.getApplicationContext();
        helper = new DbHelper(appContext);
    }

    /**
     * Columns are read by name, so column order does not matter. The cursor must already sit on a
     * row that includes all three columns.
     */
    private ScanItem readItem(Cursor cursor) {
        ScanItem item = new ScanItem();
        item.packageName = cursor.getString(cursor.getColumnIndex(PACKAGE));
        item.scanners = cursor.getInt(cursor.getColumnIndex(SCANNERS));
        item.scanType = cursor.getInt(cursor.getColumnIndex(SCAN_TYPE));
        return item;
    }

    /**
     * Deletes every row in one transaction and returns how many were removed, or -1 when the
     * database cannot be opened or the delete throws.
     */
    public long clearAll() {
        synchronized (helper) {
            long retVal = -1;
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    retVal = db.delete(PENDING_SCAN_TABLE, null, null);
                    if (retVal >= 0) {
                        db.setTransactionSuccessful();
                    }
                    db.endTransaction();
                }
            } catch (Exception e) {
                // Nothing to do
            } finally {
                if (db != null) {
                    // If the delete threw, the transaction is still open here. Ending it without
                    // the success mark rolls it back before the database is closed.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                    db.close();
                }
            }
            return retVal;
        }
    }

    /**
     * Returns all stored rows in no set order. On an error it returns the rows read so far, which
     * is an empty list if opening or querying failed.
     */
    public List<ScanItem> loadAll() {

        synchronized (helper) {
            List<ScanItem> retList = new ArrayList<ScanItem>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadableDatabase();
                if (db != null) {
                    String[] columns = {PACKAGE, SCANNERS, SCAN_TYPE};
                    cursor = db.query(PENDING_SCAN_TABLE, columns, null, null,
                            null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            retList.add(readItem(cursor));
                        }
                    }
                }

            } catch (Exception e) {
                // Nothing to do
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }

            return retList;
        }
    }

    /**
     * Upserts each item and changes the passed ScanItem objects in place. All writes share one
     * transaction, so an exception on any item, such as a null element, rolls back the whole
     * batch.
     */
    public void saveAll(List<ScanItem> scanItemList) {

        synchronized (helper) {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = helper.getWritableDatabase();
                if (db != null) {
                    db.beginTransaction();
                    for (ScanItem item : scanItemList) {
                        String where = PACKAGE + " = ?";
                        String[] whereArgs = {
                                item.packageName
                        };

                        c = db.query(PENDING_SCAN_TABLE, null, where, whereArgs, null, null, null);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                int oldBitMask = c.getInt(c.getColumnIndex(SCANNERS));
                                // With the same mask nothing is written, so the stored scanType
                                // stays. Otherwise the masks merge: for example, stored 6 and new
                                // 9 give 15, and the row is replaced using the new item's
                                // scanType.
                                if (oldBitMask == item.scanners) {
                                    item = null;
                                } else {
                                    item.scanners |= oldBitMask;
                                }
                            }
                            c.close();
                            // Set to null so the finally block does not close this cursor a second
                            // time.
                            c = null;
                        }

                        if (item != null) {
                            ContentValues values = new ContentValues();
                            values.put(PACKAGE, item.packageName);
                            values.put(SCANNERS, item.scanners);
                            values.put(SCAN_TYPE, item.scanType);
                            db.replace(PENDING_SCAN_TABLE, null, values);
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // Nothing to do
            } finally {
                if (c != null) {
                    c.close();
                }
                if (db != null) {
                    // Commits only if setTransactionSuccessful was reached; otherwise every write
                    // in the batch is rolled back.
                    db.endTransaction();
                }
            }
        }
    }
}
