package com.zenrivio.cloudscan.mc20;

import android.content.Context;

/**
 * Answers app reputations from the local cache only, without asking the cloud.
 */
public final class LocalScanner {
    private static LocalScanner instance;
    private final Context context;

    private LocalScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocalScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LocalScanner(context);
        }
        return instance;
    }

    public AppReputation getAppReputation(String pkgName) {
        return ReputationStoreFactory.getInstance(context).getAppReputation(pkgName);
    }
}
