/*
 * Keeps one client per process, created with the first caller's application context, so the
 * session (server, locale, affiliate) is shared by every caller. getCache hands out the store
 * factory's single instance, which is the same cache the scan service reads and writes.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;

/**
 * The cloud scan client: its session and its reputation cache.
 */
public final class CloudScanClient {
    private static CloudScanClient instance;

    public static class ServerConfig {
        public String url;
        public String key;
    }

    private final Context context;
    private final CloudScanSession session = new CloudScanSession();

    private CloudScanClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CloudScanClient getInstance(Context context) {
        if (instance == null) {
            instance = new CloudScanClient(context);
        }
        return instance;
    }

    public CloudScanSession getSession() {
        return session;
    }

    public ReputationStore getCache() {
        return ReputationStoreFactory.getInstance(context);
    }
}
