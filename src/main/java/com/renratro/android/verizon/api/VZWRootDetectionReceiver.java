package com.renratro.android.verizon.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the device's root status (extra "status": rooted or not) and hands it on.
 */
public abstract class VZWRootDetectionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            onRootStatus(context, intent);
        }
    }

    protected abstract void onRootStatus(Context context, Intent intent);
}
