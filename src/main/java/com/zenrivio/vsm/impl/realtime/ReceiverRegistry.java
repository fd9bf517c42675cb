/*
 * A process-wide list of broadcast receivers that locks on the list itself. register skips a
 * receiver already present according to equals, unregister removes one, and getReceivers returns a
 * new Object array snapshot so callers can iterate without holding the lock.
 */
package com.zenrivio.vsm.impl.realtime;

import android.content.BroadcastReceiver;

import java.util.LinkedList;

public class ReceiverRegistry {
    private static final LinkedList<BroadcastReceiver> receivers = new LinkedList<BroadcastReceiver>();
    public static void register(final BroadcastReceiver receiver) {
        synchronized (receivers) {
            if (receivers.contains(receiver) == false) {
                receivers.add(receiver);
            }
        }
    }

    public static void unregister(final BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    public static Object[] getReceivers() {
        synchronized (receivers) {
            return receivers.toArray();
        }
    }
}
