package com.zenrivio.vsm.sdk;

import android.text.TextUtils;

import com.zenrivio.mcs.McsUpdate;

/**
 * Interface declaration of signature updating
 */
public interface McsUpdateMgr {

    /**
     * A request of update
     */
    public static class UpdateRequest {
        public final int type;

        public final String packageName;

        public final String versionName;

        public final String sourceUrl;

        public final String fileName;

        public final String filePath;

        public UpdateRequest(int type, String packageName, String versionName,
                String sourceUrl, String fileName, String filePath) {
            // type 1 needs a file path, type 2 needs at least one of the other fields
            if ((type == 1 && filePath == null)
                    || (type == 2 && TextUtils.isEmpty(sourceUrl)
                            && TextUtils.isEmpty(packageName) && TextUtils.isEmpty(versionName) && TextUtils
                                .isEmpty(fileName))) {
                // Only a null filePath is rejected for type 1, not an empty one. Types other than
                // 1 and 2 are not checked.
                throw new IllegalArgumentException(
                        "Please make sure you have passed valid update request.");
            }
            this.type = type;
            this.packageName = packageName;
            this.versionName = versionName;
            this.sourceUrl = sourceUrl;
            this.fileName = fileName;
            this.filePath = filePath;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UpdateRequest)) {
                return false;
            }
            UpdateRequest other = (UpdateRequest) o;
            if (this.type != other.type) {
                return false;
            }
            // Type 1 compares only filePath; type 2 compares the other four fields; any other type
            // is equal on type alone. TextUtils.equals counts two nulls as equal.
            switch (type) {
                case 1:
                    if (!TextUtils.equals(filePath, other.filePath)) {
                        return false;
                    }
                    break;
                case 2:
                    if (!TextUtils.equals(packageName, other.packageName)
                            || !TextUtils.equals(versionName, other.versionName)
                            || !TextUtils.equals(sourceUrl, other.sourceUrl)
                            || !TextUtils.equals(fileName, other.fileName)) {
                        return false;
                    }
                    break;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Type and every non-null field that equals compares for that type are joined, e.g.
            // type 2 with packageName "a" and fileName "b" hashes the string "2ab".
            String seq = Integer.toString(type);
            if (type == 1 && filePath != null) {
                seq += filePath;
            }
            if (type == 2 && packageName != null) {
                seq += packageName;
            }
            if (type == 2 && versionName != null) {
                seq += versionName;
            }
            if (type == 2 && sourceUrl != null) {
                seq += sourceUrl;
            }
            if (type == 2 && fileName != null) {
                seq += fileName;
            }

            return seq.hashCode();
        }
    }

    /**
     * The current status of update
     */
    public static enum Status {
        Ready, Connecting, Downloading, Installing, Canceling, Canceled, Failed, Succeeded, 
    }

    /**
     * Update operation
     */
    public static interface UpdateTask {

        /**
         * Get the update request which represents the content of this task
         */
        public UpdateRequest getRequest();

        /**
         * Get the current status of this task
         */
        public Status getStatus();

        /**
         * Check if this task has installed a newer package (its callers read it so)
         */
        public boolean isRunning();

        /**
         * The current progress
         */
        public float getProgress();

        /**
         * Cancel this task
         */
        public void cancel();
    }

    /**
     * The status listener
     */
    public static interface UpdateStatusListener {
        /**
         * Notify that a task has been started
         */
        public void onStarted(UpdateTask ut);

        /**
         * Notify the result of update
         */
        public void onFinished(UpdateTask ut, McsUpdate.Result res);

        /**
         * Notify UpdateStatus changed
         */
        public void onStatusChanged(McsUpdate.Status status);

        /**
         * Notify cancellation
         */
        public void onCanceled(UpdateTask ut);
    }

    /**
     * Notify the callback of decision
     */
    interface UpdateCallback {
        public boolean onDecision(UpdateTask ut, boolean droped);

    }

    /**
     * Get the current version
     */
    public String getVersion();

    /**
     * Start a task with given request
     */
    public UpdateTask startUpdate(UpdateRequest req, UpdateStatusListener listener);

    /**
     * Register given listener
     */
    public void addListener(UpdateStatusListener listener);

    /**
     * Unregister given listener
     */
    public void removeListener(UpdateStatusListener listener);

    /**
     * Get the current task
     */
    public UpdateTask getCurrentTask();

    /**
     * Notify the response of a decision
     */
    public void respond(UpdateCallback cb, boolean res);

    /**
     * Get the tag
     */
    public String getTag();

    /**
     * An update from the signature server: type 2 with the URL of its modules ($(MOD) stands for
     * each module's name), or type 1 with a signature file.
     */
    public static class McsUpdateRequest {
        public final int type;
        public final String url;
        public final String filePath;
        public final String pegNumber;

        public McsUpdateRequest(int type, String url, String filePath, String pegNumber) {
            this.type = type;
            this.url = url;
            this.filePath = filePath;
            this.pegNumber = pegNumber;
        }
    }

    public UpdateTask startMcsUpdate(McsUpdateRequest req, UpdateStatusListener listener);

    public void cancelMcsUpdate(UpdateTask task, boolean wait);

    public void registerUpdateObserver(UpdateStatusListener listener);

    public void unregisterUpdateObserver(UpdateStatusListener listener);

    /** When the last update succeeded (ms since the epoch); null before the first. */
    public Long getLastUpdate();

    /** Starts an update from the request's server (its backup when no URL is given) through its proxy. */
    public UpdateTask update(com.zenrivio.utils.UpdateUtils.UpdateRequest req, UpdateStatusListener listener);
}
