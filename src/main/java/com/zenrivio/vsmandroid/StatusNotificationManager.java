package com.zenrivio.vsmandroid;

import android.content.Context;

/**
 * The scan feature's protection status for the app's ongoing notification (the sticky one of the
 * broadcast listener service): on while the licence gives the feature; the first run's status is
 * "initial" until it is first shown.
 */
public final class StatusNotificationManager {
    private static StatusNotificationManager instance;
    private boolean started;
    private boolean initial;

    private StatusNotificationManager() {
    }

    public static synchronized StatusNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatusNotificationManager();
        }
        return instance;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void showInitial() {
        initial = true;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isInitial() {
        return initial;
    }
}
