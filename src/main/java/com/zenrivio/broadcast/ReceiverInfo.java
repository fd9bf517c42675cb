package com.zenrivio.broadcast;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.List;

/**
 * A receiver that the broadcast listener service registers at runtime, with its filters.
 */
public class ReceiverInfo {
    public final BroadcastReceiver receiver;
    public final List<IntentFilter> filters;

    public ReceiverInfo(BroadcastReceiver receiver, List<IntentFilter> filters) {
        this.receiver = receiver;
        this.filters = filters;
    }
}
