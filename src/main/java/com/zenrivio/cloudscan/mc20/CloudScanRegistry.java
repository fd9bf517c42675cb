package com.zenrivio.cloudscan.mc20;

import java.util.List;

/**
 * Looks up the reputation of apps in the cloud.
 */
public interface CloudScanRegistry {

    interface TaskListener {
        void onTaskFinished(int code);

        void onAppResult(int code, String pkgName, AppResult appResult);
    }

    interface ScanTask {
        void cancel();
    }

    class ScanOptions {
        /** Ask the cloud even for apps whose cached reputation has not expired. */
        public boolean forceUpdate = false;
    }

    ScanTask scan(List<String> pkgNames, ScanOptions options, TaskListener listener);
}
