package com.renratro.android.wipe.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renratro.android.wipe.callback.WipeTaskListener;

import java.io.File;

/**
 * One category of the wipe: deletes its items, telling the listener "deleted/total" under its
 * key as it goes, a failure, and its end.
 */
public abstract class WipeTask implements Runnable
{
    protected final Context context;
    private final int startId;
    protected final WipeTaskListener listener;

    protected WipeTask(Context context, int startId, WipeTaskListener listener)
    {
        this.context = context;
        this.startId = startId;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        try
        {
            wipe();
        }
        catch (Exception e)
        {
            listener.onFailure(getClass().getSimpleName() + ": " + e);
        }
        finally
        {
            listener.onTaskFinished(startId);
        }
    }

    protected abstract void wipe() throws Exception;

    /** Deletes every row of a provider table, one by one, telling the progress under the key. */
    protected void deleteRows(String key, Uri table, String idColumn)
    {
        delete(key, table, new String[] {idColumn});
    }

    /** Deletes the media files of a media table and their rows. */
    protected void deleteMedia(String key, Uri table)
    {
        delete(key, table, new String[] {"_id", "_data"});
    }

    private void delete(String key, Uri table, String[] columns)
    {
        Cursor cursor = context.getContentResolver().query(table, columns, null, null, null);
        if (cursor == null)
        {
            listener.onProgress(key, "0/0");
            return;
        }
        try
        {
            int total = cursor.getCount();
            int deleted = 0;
            listener.onProgress(key, "0/" + total);
            while (cursor.moveToNext())
            {
                if (columns.length > 1 && cursor.getString(1) != null)
                {
                    new File(cursor.getString(1)).delete();
                }
                Uri row = Uri.withAppendedPath(table, cursor.getString(0));
                deleted += context.getContentResolver().delete(row, null, null) > 0 ? 1 : 0;
                listener.onProgress(key, deleted + "/" + total);
            }
        }
        finally
        {
            cursor.close();
        }
    }
}
