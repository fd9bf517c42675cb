/*
 * One instance per process, made on the first getInstance call, holds a started flag that start
 * sets, stop clears and isStarted reports, each under the instance's lock.
 */
package com.zenrivio.vsm;

import android.content.Context;

/**
 * The scan feature's services: started while the licence gives the feature, stopped without it.
 */
public final class VsmServiceManager {
    private static VsmServiceManager instance;
    private boolean started;

    private VsmServiceManager(Context context) {
    }

    public static synchronized VsmServiceManager getInstance(Context context) {
        // Later calls return this same instance, whatever context they pass.
        if (instance == null) {
            instance = new VsmServiceManager(context.getApplicationContext());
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
