package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers receivers with the application under a name: one receiver a name, a later one takes
 * the earlier one's place.
 */
public class BroadcastManagerDelegate {

    private static final Map<String, BroadcastReceiver> sReceivers = new HashMap<>();

    private final Context mContext;

    public BroadcastManagerDelegate(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerReceiver(String name, BroadcastReceiver receiver, IntentFilter filter) {
        BroadcastReceiver old;
        synchronized (sReceivers) {
            old = sReceivers.put(name, receiver);
        }
        if (old != null) {
            mContext.unregisterReceiver(old);
        }
        mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
