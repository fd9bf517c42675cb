/*
 * Fans out each package broadcast the system delivers to every listener in one process-wide list,
 * so components can hear installs, replacements and removals. notifyReceiver lets other code send
 * an intent down the same path.
 */
package com.zenrivio.vsm.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the system's package broadcasts (added, replaced, removed) and hands them to the
 * registered listeners.
 */
public class PackageBroadcastReceiver extends BroadcastReceiver {

    public interface PackageListener {
        void onPackageEvent(Context context, Intent intent);
    }

    /**
     * Static and copy-on-write, so every receiver instance shares one list and notifyReceiver
     * loops over a snapshot; a listener may unregister itself mid-dispatch without breaking the
     * loop.
     */
    private static final List<PackageListener> listeners = new CopyOnWriteArrayList<PackageListener>();

    public static void registerListener(PackageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterListener(PackageListener listener) {
        listeners.remove(listener);
    }

    public static void notifyReceiver(Context context, Intent intent) {
        for (PackageListener l : listeners) {
            l.onPackageEvent(context, intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyReceiver(context.getApplicationContext(), intent);
    }
}
