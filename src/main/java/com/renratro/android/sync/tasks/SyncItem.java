package com.renratro.android.sync.tasks;

import android.content.Context;

import com.renratro.android.servicecommon.ama.exception.AmaException;
import com.renratro.android.sync.models.SyncOptions;
import com.renratro.android.sync.util.SyncConfig;
import com.renratro.android.util.enums.SyncStatus;
import com.renratro.android.util.exception.RequestFailedException;

/**
 * One task of a sync run: it backs up what waits to the sync server.
 */
public abstract class SyncItem
{
    /** Runs off the main thread; the result of the task. */
    public abstract SyncStatus sync(Context context, SyncOptions options);

    protected static String getServerUrl(Context context)
    {
        return SyncConfig.getServerUrl(context);
    }

    /**
     * A server error (5xx) leaves the server unavailable, no answer is a network failure, a
     * refusal fails the sync.
     */
    protected static SyncStatus toStatus(Exception e)
    {
        int code = e instanceof RequestFailedException ? ((RequestFailedException) e).StatusCode : 0;
        if (code >= 500)
        {
            SyncStatus.Server_Unavailable.serverException = new AmaException(e.getMessage(), code, e.getMessage(), 0, e);
            return SyncStatus.Server_Unavailable;
        }
        if (e instanceof RequestFailedException || e instanceof java.io.IOException)
        {
            return SyncStatus.Network_Failure;
        }
        return SyncStatus.Sync_Failed.with(e.getMessage(), 0);
    }
}
