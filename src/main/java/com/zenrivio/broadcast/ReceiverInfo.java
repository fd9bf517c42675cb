package com.zenrivio.broadcast;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A receiver that the broadcast listener service registers at runtime, with its filters.
 */
public class ReceiverInfo {
    public final BroadcastReceiver receiver;
    public final List<IntentFilter> filters = new ArrayList<IntentFilter>();

    public ReceiverInfo(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }
}
