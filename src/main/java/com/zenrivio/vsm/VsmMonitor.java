/*
 * A lazily created, process-wide singleton holds one started flag: start sets it, stop clears it
 * and isStarted reads it, each synchronized on the instance so every thread sees the latest value.
 */
package com.zenrivio.vsm;

import android.content.Context;

/**
 * The scan feature's state monitor: runs while the licence gives the feature.
 */
public final class VsmMonitor {
    private static VsmMonitor instance;
    private boolean started;

    private VsmMonitor(Context context) {
    }

    public static synchronized VsmMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new VsmMonitor(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }
}
