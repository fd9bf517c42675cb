package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.settings.SyncSettings;

/**
 * Sync helpers of the sync screens.
 */
public final class SyncUtil
{
    private SyncUtil()
    {
    }

    /** A sync that waits to start no longer does. */
    public static void cancelPendingSync(Context context)
    {
        SyncSettings.getInstance(context).setSyncPending(false);
    }
}
