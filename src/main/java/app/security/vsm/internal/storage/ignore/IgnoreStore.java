/*
 * Stores each ignored threat as one SQLite row keyed by its infected-object id, with element,
 * name, type, variant and details strings, behind a single process-wide instance. add writes all
 * six fields of an IgnoreList.IgnoredThreat and getAll rebuilds those objects column by column.
 * remove, contains and clear work on the id alone.
 */
package app.security.vsm.internal.storage.ignore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.manager.IgnoreList;

import java.util.ArrayList;
import java.util.List;

/**
 * The infected files the user chose to ignore, with the threat each was flagged for.
 */
public final class IgnoreStore extends SQLiteOpenHelper {
    private static final String TABLE = "ignored";
    private static IgnoreStore instance;

    private IgnoreStore(Context context) {
        super(context, "vsm_ignored.db", null, 1);
    }

    public static synchronized IgnoreStore getInstance(Context context) {
        if (instance == null) {
            instance = new IgnoreStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // obj_id is the primary key, so each object is ignored at most once, and add depends on
        // that to overwrite.
        db.execSQL("CREATE TABLE " + TABLE + " (obj_id TEXT PRIMARY KEY, element TEXT, name TEXT, type TEXT,"
                + " variant TEXT, details TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long add(IgnoreList.IgnoredThreat t) {
        ContentValues v = new ContentValues();
        v.put("obj_id", t.infectedObjId);
        v.put("element", t.elementName);
        v.put("name", t.name);
        v.put("type", t.typeString);
        v.put("variant", t.variant);
        v.put("details", t.details);
        // On a repeated obj_id the old row is replaced, so the latest threat details win; the
        // result is the row id, or -1 on error.
        return getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long remove(String objId) {
        // The row count from delete is mapped to 1 for any removal and -1 for no match; for
        // example, removing an id that is not stored gives -1.
        return getWritableDatabase().delete(TABLE, "obj_id = ?", new String[]{objId}) > 0 ? 1 : -1;
    }

    public boolean contains(String objId) {
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"obj_id"}, "obj_id = ?", new String[]{objId},
                null, null, null)) {
            // True only when a row with this id exists; the try block closes the cursor.
            return c.moveToFirst();
        }
    }

    public List<IgnoreList.IgnoredThreat> getAll() {
        List<IgnoreList.IgnoredThreat> list = new ArrayList<IgnoreList.IgnoredThreat>();
        try (Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"obj_id", "element", "name", "type", "variant", "details"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                IgnoreList.IgnoredThreat t = new IgnoreList.IgnoredThreat();
                // Indexes 0 to 5 follow the projection order above, so keep the two in step when a
                // column is added.
                t.infectedObjId = c.getString(0);
                t.elementName = c.getString(1);
                t.name = c.getString(2);
                t.typeString = c.getString(3);
                t.variant = c.getString(4);
                t.details = c.getString(5);
                list.add(t);
            }
        }
        return list;
    }

    public void clear() {
        // Deletes every ignored threat but keeps the table, so add works again at once.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
