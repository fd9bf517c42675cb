/*
 * When the postponable-receiver switch is on, forwards each broadcast it receives to
 * BroadcastDispacther under its runtime class name, so every subclass becomes its own channel;
 * with the switch off the broadcast is dropped.
 */
package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.AppConfigInjector;

/**
 * Entry point receiver that forwards received broadcasts to {@link BroadcastDispacther}
 * when postponable receivers are enabled.
 */
@Deprecated
public class EntryReceiver extends BroadcastReceiver {

    protected String getName() {
        return getClass().getName();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (AppConfigInjector.getInstance(context).isPostPonableReceiverEnabled()) {
            Tracer.d("EntryReceiver", "onReceive: Postponable receiver is enabled.");
            BroadcastDispacther.dispatch(context,
                    getName(),
                    intent,
                    isOrderedBroadcast(context, intent),
                    keepAwake(context, intent));
        }
    }

    /**
     * Subclasses override this and keepAwake; by default the forwarded broadcast is unordered and
     * no wake lock is taken.
     */
    protected boolean isOrderedBroadcast(Context context, Intent intent) {
        return false;
    }

    protected boolean keepAwake(Context context, Intent intent) {
        return false;
    }
}
