/*
 * A process-wide singleton that keeps the real-time scan listeners in a list without duplicates,
 * plus a started flag that start and stop set.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the listeners of the real-time (on-install) privacy scan. */
public class BluetoothDeviceStore {
    private static BluetoothDeviceStore instance;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread walks the list.
     */
    private final CopyOnWriteArrayList<PrivacyScanMgr.PrivacyRealtimeScanListener> listeners =
            new CopyOnWriteArrayList<PrivacyScanMgr.PrivacyRealtimeScanListener>();

    public static synchronized BluetoothDeviceStore getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothDeviceStore();
        }
        return instance;
    }

    public boolean registerListener(PrivacyScanMgr.PrivacyRealtimeScanListener listener) {
        // A null listener, or one already in the list, returns false and leaves the list
        // unchanged.
        return listener != null && listeners.addIfAbsent(listener);
    }

    public boolean unregisterListener(PrivacyScanMgr.PrivacyRealtimeScanListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Volatile, so a value written by start or stop on one thread is seen by reads on any other
     * thread.
     */
    private volatile boolean started;

    /** The real-time scan runs while app privacy is on. */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

}
