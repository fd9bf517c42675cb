package com.zenrivio.android.storage.db;

import android.database.Cursor;

/**
 * Helpers for the encrypted databases.
 */
public final class SQLiteUtility {

    private SQLiteUtility() {
    }

    /** Whether the table keeps the column plain (the cursor reads it as it is). */
    public static boolean isColumnNotEncrypted(String tableName, String columnName, Cursor cursor,
            EncryptedSQLiteOpenHelper helper) {
        return helper != null && helper.getPlainColumns(tableName).contains(columnName);
    }
}
