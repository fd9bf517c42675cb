package com.renratro.android.sync.service;

import android.os.Binder;

import com.renratro.android.sync.callbacks.SyncManagerCallback;

/**
 * The backup service's binder: a bound screen sets the callback that the sync's results reach.
 */
public class SyncManagerBinder extends Binder
{
    private final SyncBackupService service;
    private SyncManagerCallback callback;

    public SyncManagerBinder(SyncBackupService service)
    {
        this.service = service;
    }

    public SyncBackupService getService()
    {
        return service;
    }

    public SyncManagerCallback getCallback()
    {
        return callback;
    }

    public void setCallback(SyncManagerCallback callback)
    {
        this.callback = callback;
    }
}
