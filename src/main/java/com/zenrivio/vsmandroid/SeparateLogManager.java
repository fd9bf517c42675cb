package com.zenrivio.vsmandroid;

import android.content.Context;

/**
 * The scan feature's separate activity log: runs when the SETTINGS/SeparateLog option is on.
 */
public final class SeparateLogManager {
    private static SeparateLogManager instance;
    private boolean started;

    private SeparateLogManager(Context context) {
    }

    public static synchronized SeparateLogManager getInstance(Context context) {
        if (instance == null) {
            instance = new SeparateLogManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }

    /** Starts the log over: it holds nothing until started again. */
    public synchronized void reset() {
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }
}
