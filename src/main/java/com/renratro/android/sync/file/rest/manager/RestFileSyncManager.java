package com.renratro.android.sync.file.rest.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.renratro.android.sync.manager.FileSyncManager;
import com.renratro.android.sync.media.MediaColumns;
import com.renratro.android.sync.models.MediaType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The images and videos backed up over REST: the media store ids sent, by type.
 */
public class RestFileSyncManager implements FileSyncManager
{
    private static RestFileSyncManager instance;
    protected final Context context;
    private final SharedPreferences store;

    protected RestFileSyncManager(Context context, String name)
    {
        this.context = context.getApplicationContext();
        this.store = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized RestFileSyncManager getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new RestFileSyncManager(context, "sync_files_rest");
        }
        return instance;
    }

    /** The device's media of that type: id to {name, path}. */
    public Map<String, String[]> readFiles(MediaType type)
    {
        Map<String, String[]> files = new LinkedHashMap<String, String[]>();
        Cursor cursor = context.getContentResolver().query(type.getUri(), MediaColumns.PROJECTION, null, null, null);
        if (cursor == null)
        {
            return files;
        }
        try
        {
            while (cursor.moveToNext())
            {
                files.put(type + "/" + cursor.getString(0), new String[] { cursor.getString(1), cursor.getString(2) });
            }
        }
        finally
        {
            cursor.close();
        }
        return files;
    }

    /** The media of that type not backed up yet: id to {name, path}. */
    public Map<String, String[]> getPendingFiles(MediaType type)
    {
        Map<String, String[]> files = readFiles(type);
        files.keySet().removeAll(store.getAll().keySet());
        return files;
    }

    public void markSynced(String id)
    {
        store.edit().putBoolean(id, true).apply();
    }

    /** A backup fetches nothing back from the server. */
    public List<String> getFilesForDownload(MediaType type)
    {
        return new ArrayList<String>();
    }

    /** The backed-up media of that type no longer on the device. */
    public List<String> getFilesForPermanentDelete(MediaType type)
    {
        List<String> deleted = new ArrayList<String>();
        for (String id : store.getAll().keySet())
        {
            if (id.startsWith(type + "/"))
            {
                deleted.add(id);
            }
        }
        deleted.removeAll(readFiles(type).keySet());
        return deleted;
    }

    @Override
    public void clearDatabase()
    {
        store.edit().clear().apply();
    }
}
