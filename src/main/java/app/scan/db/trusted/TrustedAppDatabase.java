/*
 * Keeps one SQLite row per package name, each with a signature string, behind a single
 * process-wide instance. Callers add or replace, remove, look up, list and empty rows, and each
 * call opens the database through SQLiteOpenHelper's getters on first use.
 */
package app.scan.db.trusted;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.manager.TrustedAppsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps the user trusts although a scan flagged them.
 */
public final class TrustedAppDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "trusted_apps";
    /**
     * Created by the first getInstance call and held for the life of the process; it is bound to
     * the application context so that no activity is kept alive.
     */
    private static TrustedAppDatabase instance;

    private TrustedAppDatabase(Context context) {
        super(context, "vsm_trusted.db", null, 1);
    }

    public static synchronized TrustedAppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TrustedAppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The package name is the primary key, so a package has at most one row, and insert relies
        // on this to replace it.
        db.execSQL("CREATE TABLE " + TABLE + " (package TEXT PRIMARY KEY, signature TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(String packageName, String signature) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("signature", signature);
        // With CONFLICT_REPLACE, an existing row for the same package is swapped out instead of
        // failing, so trusting an app again updates its signature; the result is the new row id,
        // or -1 on error.
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long delete(String packageName) {
        // Returns the number of rows removed: 0 when the package was not trusted, and at most 1
        // because of the primary key.
        return getWritableDatabase().delete(TABLE, "package = ?", new String[]{packageName});
    }

    public boolean contains(String packageName) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"package"}, "package = ?",
                new String[]{packageName}, null, null, null)) {
            // moveToFirst is true only when the query returned a row; the try-with-resources
            // closes the cursor either way.
            return c.moveToFirst();
        }
    }

    public List<TrustedAppsStore.TrustedApp> getAll() {
        List<TrustedAppsStore.TrustedApp> list = new ArrayList<TrustedAppsStore.TrustedApp>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"package", "signature"}, null, null, null,
                null, null)) {
            while (c.moveToNext()) {
                // Columns are read by position, in the order of the projection above.
                list.add(new TrustedAppsStore.TrustedApp(c.getString(0), c.getString(1)));
            }
        }
        return list;
    }

    public void clear() {
        // A null where clause deletes every row, but the table itself remains.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
