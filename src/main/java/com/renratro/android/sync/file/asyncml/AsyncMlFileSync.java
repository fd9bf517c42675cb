package com.renratro.android.sync.file.asyncml;

import android.content.Context;

import com.renratro.android.sync.file.asyncml.manager.AsyncFileSyncManager;
import com.renratro.android.sync.file.rest.manager.RestFileSyncManager;
import com.renratro.android.sync.tasks.FileItem;

/**
 * The images' and videos' backup over AsyncML.
 */
public class AsyncMlFileSync extends FileItem
{
    public AsyncMlFileSync(int syncTypeFlags)
    {
        super(syncTypeFlags);
    }

    @Override
    protected String getPath()
    {
        return "/asyncml/files";
    }

    @Override
    protected RestFileSyncManager getManager(Context context)
    {
        return AsyncFileSyncManager.getInstance(context);
    }
}
