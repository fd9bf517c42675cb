/*
 * Process-wide singleton holding one flag that records whether monitoring was started; creation is
 * lazy and every accessor locks.
 */
package com.zenrivio.perf;

import android.content.Context;

/**
 * The app's performance monitor: runs while a protection feature is on.
 */
public final class PerformanceMonitor {
    private static PerformanceMonitor instance;
    private boolean started;

    private PerformanceMonitor() {
    }

    public static synchronized PerformanceMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new PerformanceMonitor();
        }
        return instance;
    }

    public synchronized void start() {
        // Repeated calls change nothing further.
        started = true;
    }

    public synchronized boolean isStarted() {
        return started;
    }
}
