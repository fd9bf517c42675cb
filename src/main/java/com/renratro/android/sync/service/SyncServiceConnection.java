package com.renratro.android.sync.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renratro.android.sync.callbacks.SyncManagerCallback;
import com.renratro.android.sync.launcher.SyncLauncher;

/**
 * A screen's binding to the backup service: on connect the service's binder gets the screen's
 * callback, and the callback is told of the service.
 */
public class SyncServiceConnection implements ServiceConnection
{
    private final SyncManagerCallback callback;
    private SyncManagerBinder binder;

    public SyncServiceConnection(SyncManagerCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        binder = (SyncManagerBinder) service;
        binder.setCallback(callback);
        callback.onServiceConnected(binder.getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        binder = null;
    }

    public boolean isBound()
    {
        return binder != null;
    }

    public SyncManagerBinder getBinder()
    {
        return binder;
    }

    public SyncLauncher getLauncher()
    {
        return binder == null ? null : binder.getService().getSyncLauncher();
    }

    /** Releases the binding; the callback is taken off the service so no more events reach the screen. */
    public void unbind(Context context, boolean isFinishing)
    {
        if (binder != null && binder.getCallback() == callback)
        {
            binder.setCallback(null);
        }
        binder = null;
        context.unbindService(this);
    }
}
