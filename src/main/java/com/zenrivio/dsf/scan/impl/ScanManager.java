package com.zenrivio.dsf.scan.impl;

import android.content.Context;

/**
 * The scan framework's background part: while started (after the cloud settings are applied),
 * the apps scanned while offline are queued and rescanned when the network comes back.
 */
public final class ScanManager {
    private static ScanManager instance;
    private final Context context;

    private ScanManager(Context context) {
        this.context = context;
    }

    public static synchronized ScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScanManager(context.getApplicationContext());
        }
        return instance;
    }

    public void start() {
        McsPendingScanMgr.getInstance(context).start();
    }

    public void stop() {
        McsPendingScanMgr.getInstance(context).stop();
    }
}
