package com.zenrivio.vsmandroid;

import android.content.Context;

import java.io.File;

/**
 * The separate detection log, switched on and off from the log screen: kept as a file in the
 * app's files folder while it runs.
 */
public final class DetectionLog {
    private static DetectionLog sInstance;
    private final File file;
    private boolean running;

    private DetectionLog(Context context) {
        file = new File(context.getApplicationContext().getFilesDir(), "detection.log");
    }

    public static synchronized DetectionLog getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DetectionLog(context);
        }
        return sInstance;
    }

    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }

    /** Drops what the log holds. */
    public synchronized void reset() {
        file.delete();
    }
}
