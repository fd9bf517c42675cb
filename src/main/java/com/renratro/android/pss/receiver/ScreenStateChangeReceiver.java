package com.renratro.android.pss.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ScreenStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Subclasses only see screen off and screen on. USER_PRESENT and every other action are
        // ignored.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            onScreenOff(context);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            onScreenOn(context);
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // Do nothing
        }
    }

    /**
     * Called when the screen is turned on
     */
    protected abstract void onScreenOn(Context context);

    /**
     * Called when the screen is turned off
     */
    protected abstract void onScreenOff(Context context);
}
