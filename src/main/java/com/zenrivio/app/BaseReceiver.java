package com.zenrivio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver whose subclasses handle each broadcast in handleBroadcast.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        handleBroadcast(context, intent);
    }

    protected abstract void handleBroadcast(Context context, Intent intent);
}
