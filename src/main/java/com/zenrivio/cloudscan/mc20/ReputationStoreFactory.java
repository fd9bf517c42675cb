/*
 * Lazily creates the single preferences-backed reputation store, so the scan service, client and
 * local scanner all share one cache.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;

/**
 * Gives the one reputation store of the app.
 */
public final class ReputationStoreFactory {
    private static ReputationStore instance;

    private ReputationStoreFactory() {
    }

    public static synchronized ReputationStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReputationStoreImpl(context);
        }
        return instance;
    }
}
