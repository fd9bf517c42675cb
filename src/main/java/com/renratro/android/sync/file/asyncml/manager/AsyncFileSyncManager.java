package com.renratro.android.sync.file.asyncml.manager;

import android.content.Context;

import com.renratro.android.sync.file.rest.manager.RestFileSyncManager;

/**
 * The images and videos backed up over AsyncML, kept apart from the REST backup's.
 */
public class AsyncFileSyncManager extends RestFileSyncManager
{
    private static AsyncFileSyncManager instance;

    private AsyncFileSyncManager(Context context)
    {
        super(context, "sync_files_asyncml");
    }

    public static synchronized AsyncFileSyncManager getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new AsyncFileSyncManager(context);
        }
        return instance;
    }
}
