package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.mcs.engine.McsEnv;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkManager;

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

    /** A request for McsUpdateMgr.startUpdate under its name (UpdateInitial, UpdateManual ...). */
    public static class Request extends McsUpdateMgr.UpdateRequest {
        public final String type;

        public Request(String name, int type, String serverUrl, String productId, String productVersion,
                String language, String filePath) {
            super(type, productId, productVersion, serverUrl, null, filePath);
            this.type = name;
        }
    }

    private static McsUpdateMgr.UpdateTask currentTask(Context context) {
        McsUpdateMgr mgr = (McsUpdateMgr) SdkManager.getInstance(context).getManager("sdk:McsUpdateMgr");
        return mgr == null ? null : mgr.getCurrentTask();
    }

    /** The status of the running update, else how the last one ended; Ready before any. */
    public static McsUpdateMgr.Status getUpdateStatus(Context context) {
        McsUpdateMgr.UpdateTask task = currentTask(context);
        if (task != null) {
            return task.getStatus();
        }
        String last = ConfigStore.getInstance(context).getValue("UPDATE", "LastStatus");
        return last == null ? McsUpdateMgr.Status.Ready : McsUpdateMgr.Status.valueOf(last);
    }

    /** How much of the running update's download is done (0 to 1). */
    public static float getDownloadProgress(Context context) {
        McsUpdateMgr.UpdateTask task = currentTask(context);
        return task == null ? 0.0f : task.getProgress();
    }
}
