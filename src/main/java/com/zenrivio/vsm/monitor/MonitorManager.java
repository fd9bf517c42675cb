/*
 * One instance per process, created on first use, holds a started flag that start and stop switch
 * and isStarted reads; all three lock the instance, so threads agree on the flag.
 */
package com.zenrivio.vsm.monitor;

import android.content.Context;

/**
 * The scan feature's monitors: run while the licence gives the feature.
 */
public final class MonitorManager {
    private static MonitorManager instance;
    private boolean started;

    private MonitorManager(Context context) {
    }

    public static synchronized MonitorManager getInstance(Context context) {
        if (instance == null) {
            // The constructor does not keep the context.
            instance = new MonitorManager(context.getApplicationContext());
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
