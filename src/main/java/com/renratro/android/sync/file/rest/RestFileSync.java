package com.renratro.android.sync.file.rest;

import android.content.Context;

import com.renratro.android.sync.file.rest.manager.RestFileSyncManager;
import com.renratro.android.sync.tasks.FileItem;

/**
 * The images' and videos' backup over REST.
 */
public class RestFileSync extends FileItem
{
    public RestFileSync(int syncTypeFlags)
    {
        super(syncTypeFlags);
    }

    @Override
    protected String getPath()
    {
        return "/rest/files";
    }

    @Override
    protected RestFileSyncManager getManager(Context context)
    {
        return RestFileSyncManager.getInstance(context);
    }
}
