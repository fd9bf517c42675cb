package com.zenrivio.android.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.Set;

/**
 * An open helper whose tables keep their values encrypted, each row marked by its IS_ENC column,
 * but for the columns a table keeps plain.
 */
public abstract class EncryptedSQLiteOpenHelper extends SQLiteOpenHelper {

    public EncryptedSQLiteOpenHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /** The columns of the table that are kept plain; none unless a database says so. */
    protected Set<String> getPlainColumns(String tableName) {
        return Collections.emptySet();
    }
}
