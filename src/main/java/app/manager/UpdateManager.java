package app.manager;

import android.text.TextUtils;

import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.engine.McsEnv;

import org.json.JSONException;

/**
 * Defines an interface supporting update operation. This interface does not specify the
 * implementation used in the update.
 */
public interface UpdateManager {
    /**
     * Update request definition.
     */
    public static class UpdateRequest {
        /**
         * Type 1 updates from a file and type 2 over HTTP. Any other value passes the constructor
         * check unvalidated.
         */
        public final int type;

        // Version.
        public final String unifiedVersion;
        public final String engineVersion;
        public final String datVersion;
        public final String productVersion;

        public final String filePath;
        public final McsEnv.McsProxy proxy;
        public final boolean fullUpdate;
        public final int retryCount;

        public UpdateRequest(final int type, final String mcsVersion, final String engineVersion,
                final String datVersion, final String productVersion, final String filePath,
                final McsEnv.McsProxy proxy, final boolean fullUpdate, final int retryCount) {
            // Type 1 updates from a file, type 2 over HTTP.
            if ((type == 1 && filePath == null)
                    || (type == 2
                    && TextUtils.isEmpty(datVersion)
                    && TextUtils.isEmpty(mcsVersion)
                    && TextUtils.isEmpty(engineVersion)
                    && TextUtils.isEmpty(productVersion))) {
                // Type 1 needs a non-null filePath, though an empty path is allowed. Type 2 needs
                // at least one non-empty version. For example, type 2 with only datVersion set
                // passes, but with all four versions empty or null it throws.
                throw new IllegalArgumentException(
                        "Please make sure you have passed valid update request.");
            }
            this.type = type;
            // The mcsVersion argument is stored as unifiedVersion.
            this.unifiedVersion = mcsVersion;
            this.engineVersion = engineVersion;
            this.datVersion = datVersion;
            this.productVersion = productVersion;
            this.filePath = filePath;
            // proxy, fullUpdate and retryCount are stored but ignored by equals, so requests that
            // differ only in these compare equal.
            this.proxy = proxy;
            this.fullUpdate = fullUpdate;
            this.retryCount = retryCount;
        }

        @Override
        public boolean equals(Object obj) {
            // A null argument fails instanceof and returns false.
            if (!(obj instanceof UpdateRequest)) {
                return false;
            }

            UpdateRequest another = (UpdateRequest) obj;
            // Requests of different types are never equal, even if every field matches.
            if (type != another.type) {
                return false;
            }

            boolean result = true;
            // Only the fields that matter for the type are compared: the four versions for type 2
            // and the file path for type 1. Any other type compares equal to every request of the
            // same type.
            switch (type) {
                case 2:
                    // TextUtils.equals treats two nulls as equal, so versions left unset on both
                    // sides match.
                    result &= TextUtils.equals(unifiedVersion, another.unifiedVersion);
                    result &= TextUtils.equals(engineVersion, another.engineVersion);
                    result &= TextUtils.equals(datVersion, another.datVersion);
                    result &= TextUtils.equals(productVersion, another.productVersion);
                    break;
                case 1:
                    result &= TextUtils.equals(filePath, another.filePath);
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Concatenates the type and every non-null field that equals compares for that type,
            // with no separator. For example, type
            // 1 with path "/a" and no versions hashes the string "1/a".
            String s = Integer.toString(type);
            if (type == 1 && filePath != null) {
                s += filePath;
            }
            if (type == 2 && unifiedVersion != null) {
                s += unifiedVersion;
            }
            if (type == 2 && engineVersion != null) {
                s += engineVersion;
            }
            if (type == 2 && datVersion != null) {
                s += datVersion;
            }
            if (type == 2 && productVersion != null) {
                s += productVersion;
            }
            return s.hashCode();
        }
    }

    /**
     * Current state of the update task.
     */
    public static enum UpdateState2 {
        /**
         * The task is ready to start.
         */
        Ready,

        /**
         * The task is connecting to the server.
         */
        Connecting,

        /**
         * The task is downloading upgrade package.
         */
        Downloading,

        /**
         * The task is installing downloaded/provided upgrade package.
         */
        Installing,

        /**
         * The task is being canceled.
         */
        Canceling,

        /**
         * The task has been canceled.
         */
        Canceled,

        /**
         * The task has determined that no update is possible.
         */
        Failed,

        /**
         * The task has already successfully updated the upgradable components.
         */
        Succeeded,
    }

    /**
     * Update task definition.
     */
    public interface UpdateTask2 {
        /**
         * Gets current state of the task.
         *
         * @return The current state.
         */
        public UpdateState2 getState();

        /**
         * Gets current progress in percents.
         *
         * @return The current progress.
         */
        public float getProgress();

        /**
         * Cancels the task.
         */
        public void cancel();

        /**
         * Gets update information requested by this update task.
         *
         * @return Update information held by this task.
         */
        public UpdateRequest getUpdateRequest();

        /**
         * Checks if updates have been applied.
         *
         * @return <code>true</code> if updates have been applied; <code>false</code> o.w.
         */
        public boolean isUpdated();
    }

    /**
     * Update task callback.
     */
    public static interface UpdateCallback {
        /**
         * Called when the task has started.
         *
         * @param task The Task which called this method.
         */
        public void onUpdateStarted(UpdateTask2 task);

        /**
         * Called when progress has changed.
         *
         * @param status Cumulative progress of current update.
         * @throws JSONException On error.
         */
        public void onUpdateProgress(McsUpdate.Status status) throws JSONException;

        /**
         * Called when the task has finished.
         *
         * @param task The task which called this method.
         * @param result Final result of the update task.
         */
        public void onUpdateFinished(UpdateTask2 task, McsUpdate.Result result);

        /**
         * Called when the task has been canceled.
         *
         * @param task The task which called this method.
         */
        public void onUpdateCancelled(UpdateTask2 task);
    }

    /**
     * Filter for select update tasks.
     */
    public static interface UpdateFilter {
        /**
         * Checks if an active update task should be selected by the filter.
         *
         * @param task The active update task.
         * @param isBackground <code>false</code> if this task is started by invoking
         *          {@link UpdateManager#startUpdate(UpdateRequest, UpdateCallback)};
         *          <code>true</code> otherwise.
         * @return <code>true</code> if the active task matches the filter;
         *         <code>false</code> o.w.
         */
        public boolean accept(UpdateTask2 task, boolean isBackground);
    }

    /**
     * Starts an update.
     *
     * @param request Update request.
     * @param callback Update callback.
     * @return Update task information.
     */
    public UpdateTask2 startUpdate(UpdateRequest request, UpdateCallback callback);

    /**
     * Gets current (or very recent) update task.
     *
     * @return Current update task.
     */
    public UpdateTask2 getCurrentTask();

    /**
     * Adds a update task life-cycle listener.
     *
     * @param callback Life-cycle callback to add.
     * @see UpdateCallback
     */
    public void addUpdateCallback(UpdateCallback callback);

    /**
     * Removes an update task life-cycle listener.
     *
     * @param callback Life-cycle callback to remove.
     */
    public void removeUpdateCallback(UpdateCallback callback);

    /**
     * Cancel any matching update tasks on demand.
     *
     * @param filter Filter to select update tasks.
     * @param wait Whether this caller should wait till the completion of all matching tasks.
     */
    public void cancelMatching(UpdateFilter filter, boolean wait);

    /**
     * Return engine version
     * @return A String that represents the engine version.
     */
    public String getEngineVersion();

    /**
     * Return DAT version
     * @return A String that represents the DAT version.
     */
    public String getDATVersion();

    /**
     * Return unified version
     * @return A String that represents the unified version.
     */
    public String getUnifiedVersion();
}
