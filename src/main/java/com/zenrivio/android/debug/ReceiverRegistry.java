package com.zenrivio.android.debug;

import android.content.BroadcastReceiver;

/**
 * Keeps count of the live broadcast receivers of each tag while debug logging is on.
 */
public final class ReceiverRegistry {
    private ReceiverRegistry() {
    }

    public static void register(BroadcastReceiver receiver, String tag) {
        ObjectTracker.track(receiver, tag);
    }
}
