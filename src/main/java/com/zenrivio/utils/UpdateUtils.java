package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.mcs.engine.McsEnv;

/**
 * Signature update requests as the app makes them: a named request (UpdateInitial, UpdateManual,
 * UpdateSchedule, UpdateRemote) with the update server's URL, a backup URL and a proxy.
 */
public final class UpdateUtils {

    private UpdateUtils() {
    }

    /** Prepares the engine's folder for updates. */
    public static void init(Context context) {
        new java.io.File(McsEnv.getDBPath(context)).mkdirs();
    }

    public static class UpdateRequest {
        public final String name;
        public final int type;
        public final String url;
        public final String backupUrl;
        public final String proxyHost;
        public final int proxyPort;
        public final String filePath;

        public UpdateRequest(String name, int type, String url, String backupUrl, String proxyHost, int proxyPort,
                String filePath) {
            this.name = name;
            this.type = type;
            this.url = url;
            this.backupUrl = backupUrl;
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.filePath = filePath;
        }
    }
}
