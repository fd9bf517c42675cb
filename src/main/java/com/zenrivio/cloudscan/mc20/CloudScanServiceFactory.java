package com.zenrivio.cloudscan.mc20;

import android.content.Context;

/**
 * Gives the one cloud scan service of the app.
 */
public final class CloudScanServiceFactory {
    private static CloudScanService instance;

    private CloudScanServiceFactory() {
    }

    public static synchronized CloudScanRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new CloudScanService(context);
        }
        return instance;
    }
}
