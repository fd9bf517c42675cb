package com.zenrivio.mcs.engine;

import android.util.Log;

import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;
import com.zenrivio.mcs.McsException;
import com.zenrivio.mcs.McsParameter;
import com.zenrivio.mcs.McsUpdate;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * This is the entry point class for Mcs update service, an instance object of this class can be obtained by getInstance(),
 * it is a singleton class.
 *
 */
public final class McsEngineUpdate {

    private static final String TAG = "McsEngineUpdate";
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static McsEngineUpdate instance;
    private String pegNumber;
    private final AtomicBoolean updating = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final SnapshotList<UpdateObserver> observers = new SnapshotArrayList<UpdateObserver>();
    private boolean allowDATDowngrade = false;

    private final Object progressLock = new Object();
    private int currentSize = 0;
    private int totalSize = 0;

    private McsParameter[] parameters;
    private McsEnv.McsProxy proxy;
    /**
     * Update observer interface, implement it to specify the observer responses when status of update events changes
     *
     */
    public interface UpdateObserver {
        /**
         * This method will be called when update started
         */
        public void started();

        /**
         * This method will be called to report status of update events
         *
         * @param status status of update events
         */
        public void report(McsUpdate.Status status) throws JSONException;

        /**
         * This method will be called when update finished or failed
         *
         * @param succeeded True for update succeeded, False for update failed.
         * @param cancelled True for update request cancelled.
         * @param updated True if a scanner version changed
         * @param result update result of update events
         */
        public void finished(boolean succeeded, boolean cancelled, boolean updated,
                McsUpdate.Result result);

        /**
         * This method will be called when update making progress
         *
         * @param current 	current downloaded data size
         * @param total		total size to be downloaded
         * @param scannerId	which scanner being updated
         */
        public void progress(int current, int total, int scannerId);

        /**
         * This method will be called to check if cancel operation requested
         *
         * @return	Return true to cancel update operation, false otherwise.
         */
        public boolean cancel();
    }

    /* Reports download progress and forwards every status to the observers */
    private final McsUpdate.Callback updateCallback = new McsUpdate.Callback() {
        @Override
        public boolean updateStatus(final McsUpdate.Status status) throws JSONException {
            boolean result = true;

            if (status != null) {
                // Only statuses with update status 5 go to notifyProgress, and its result is what
                // this callback returns to the updater. Every non-null status still reaches every
                // observer's report.
                if (status.getUpdateStatus() == 5) {
                    result =notifyProgress(status.getCurrentSize(), status.getTotalSize(), status.getScannerID());
                }
                for (UpdateObserver observer : observers.getSnapshot()) {
                    observer.report(status);
                }
            }
            return result;
        }
    };

    private final McsScanEngine scanEngine = McsScanEngine.getInstance();

    /**
     * constructor
     */
    private McsEngineUpdate() {
    }

    /**
     * The method is designed to get an instance of McsEngineUpdate.
     *
     * @postcondition the implementation returns the instance of McsEngineUpdate; if the implementation
     *                has not yet instantiated an instance objects of McsEngineUpdate, then an instance
     *                shall be created.
     * @description this class uses Singleton pattern, only a single object can be referenced at any given time.
     */
    public synchronized static McsEngineUpdate getInstance() {
        if (instance == null) {
            instance = new McsEngineUpdate();
        }
        return instance;
    }

    /**
     * updating is set before the thread starts, so update requests arriving meanwhile return
     * early. cancelled is reset so a cancel from an earlier run does not stop this one.
     */
    private void startUpdate() {
        updating.set(true);
        cancelled.set(false);

        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean succeeded = false;
                boolean isUpdated = false;
                McsUpdate.Result result = null;
                McsUpdate updater = null;
                notifyStarted();
                try {
                    scanEngine.setPEGNumber(pegNumber);
                    updater = scanEngine.createUpdater(null, updateCallback, proxy);
                    result = updater.update(parameters);
                    if (result != null) {
                        for (McsUpdate.ScannerResult res : result.getScannerResults()) {
                            // A single scanner with a non-empty new version different from its old
                            // one marks the run as updated. Likewise, one scanner with error 0 is
                            // enough for success.
                            if ((res.getNewVer().isEmpty() == false) && (res.getNewVer().equals(res.getOldVer()) == false)) {
                                isUpdated = true;
                            }
                            if (res.getError() == 0) {
                                succeeded = true;
                            }
                        }
                    }

                    // Reached only when update() did not throw.
                    scanEngine.refreshMcsVersion();
                } catch (Exception e) {
                    if(Tracer.isLoggable(TAG, Log.ERROR)){
                        Tracer.e(TAG,"onFinished exception:"+e);
                        if(e instanceof McsException){
                            Tracer.e(TAG,"onFinished error code:"+((McsException)e).getError());
                        }
                    }

                } finally {
                    // This runs even if createUpdater threw, in which case updater is still null.
                    scanEngine.destroyUpdater(updater);
                }

                Tracer.d(TAG, "onFinished succeeded is " + succeeded);
                // Observers are told after the updater is destroyed. App records are cleared only
                // after observers have been notified.
                notifyFinished(succeeded, isUpdated, result);
                if (isUpdated) {
                    scanEngine.clearAppRecords();
                }
            }
        };
        thread.start();

        Tracer.i(TAG, "update request kicked");

    }

    private void notifyFinished(boolean succeeded, boolean isUpdated, McsUpdate.Result result) {
        // The cancel flag is read before updating is cleared. Because updating is already false
        // when finished() runs, an observer may start a new update from there.
        boolean isCancelled = cancelled.get();
        synchronized (progressLock) {
            currentSize = 0;
            totalSize = 0;
        }
        updating.set(false);
        for (UpdateObserver observer : observers.getSnapshot()) {
            observer.finished(succeeded, isCancelled, isUpdated, result);
        }
    }

    private boolean notifyProgress(int current, int total, int scannerId) {
        // Sizes are stored before the cancel check, so getProgress reflects the last reported
        // sizes even after a cancel.
        synchronized (progressLock) {
            currentSize = current;
            totalSize = total;
        }
        if (cancelled.get()) {
            return false;
        }

        for (UpdateObserver observer : observers.getSnapshot()) {
            observer.progress(current, total, scannerId);
            // The first observer that asks to cancel stops the loop, and later observers get no
            // progress call for this status.
            if (observer.cancel()) {
                cancelled.set(true);
                return false;
            }
        }
        return true;
    }

    private void notifyStarted() {
        for (UpdateObserver observer : observers.getSnapshot()) {
            observer.started();
        }
    }

    /**
     * Add update observer
     *
     * @param observer 	The observer to be added
     */
    public void addObserver(UpdateObserver observer) {
        observers.add(observer);
    }

    /**
     * Cancel update job.
     */
    public void cancel() {
        // The flag takes effect at the next progress status and is reported as cancelled in
        // finished(). If no update is running, the next startUpdate resets it.
        cancelled.set(true);
    }

    /**
     * Get DAT version
     *
     * @return	Return DAT version
     */
    public String getDATVersion() {
        return scanEngine.getDATVersion();
    }

    /**
     * Get scan engine version
     *
     * @return	Return engine version
     */
    public String getEngineVersion() {
        return scanEngine.getEngineVersion();
    }

    /**
     * Get download progress of a running update job.
     *
     * @return	Return progress of the update job as a fraction of the total size.
     */
    public float getProgress() {
        int current;
        int total;
        synchronized (progressLock) {
            current = currentSize;
            total = totalSize;
        }

        // A zero total gives 0 instead of dividing by zero. For example, 512 of 2048 gives 0.25.
        return total == 0 ? 0F : (float) current / total;
    }

    /**
     * Get unified version
     *
     * @return	Return unified version.
     */
    public String getUnifiedVersion() {
        return scanEngine.getUnifiedVersion();
    }

    /**
     * Checks if downgrade of DAT is allowed
     *
     * @return	true If downgrade of DAT is allowed, false otherwise.
     */
    public boolean isAllowDATDowngrade() {
        return allowDATDowngrade;
    }

    /**
     * Checks if update running
     *
     * @return	true if an update job is running, false otherwise.
     */
    public boolean isUpdating() {
        return updating.get();
    }

    /**
     * Not supported; the value is ignored.
     */
    public void setMcsUpdateConnectTimeOut(int time){
    }

    /**
     * Remove update observer
     *
     * @param observer		The observer to be removed
     */
    public void removeObserver(UpdateObserver observer) {
        observers.remove(observer);
    }

    /**
     * Update DAT from file. Overload of updateFromFile(String, allowDowngradeDAT)
     *
     * @param path	File path to update
     * @see #updateFromURL(String, String, String, String)
     */
    public synchronized void updateFromFile(String path) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "updateFromFile path is " + path);
        }
        // A request made while an update runs is dropped, not queued.
        if (updating.get()) {
            return;
        }
        // This overload does not pass parameter 13, unlike updateFromFile(String, boolean). It
        // reuses the pegNumber and proxy left by the last URL update.
        parameters = new McsParameter[1];

        parameters[0] = new McsParameter(7, path);
        startUpdate();
    }

    public void setAllowDATDowngrade(boolean allowDATDowngrade) {
        this.allowDATDowngrade = allowDATDowngrade;
    }

    /**
     * Update from URL
     *
     * @param pegNumber			Peg Number passing to the server
     * @param uvUrl 			URL of UV CAB
     * @param mlUrl 			URL of ML CAB
     * @param mcsUrl 			URL of MCS CAB
     * @param proxyParam		Proxy info
     *
     * @see #updateFromURL(String, String, String, String)
     */
    public synchronized void updateFromURL(String pegNumber, String uvUrl, String mlUrl, String mcsUrl, McsEnv.McsProxy proxyParam) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, String.format("updateFromURL PEG %s uvUrl %s mlUrl %s mcsUrl %s", pegNumber, uvUrl, mlUrl, mcsUrl));
        }
        if (updating.get()) {
            return;
        }

        this.pegNumber = pegNumber;

        int index = 0;

        // The array is sized exactly for the entries written below: three, plus one when mcsUrl is
        // given.
        if (mcsUrl == null) {
            parameters = new McsParameter[3];
        } else {
            parameters = new McsParameter[4];
        }

        boolean allowDowngradeDAT = isAllowDATDowngrade();
        parameters[index++] = new McsParameter(9, uvUrl);
        parameters[index++] = new McsParameter(10, mlUrl);
        // Parameter 13 carries the downgrade flag as an int here, but as a long in the file
        // overload.
        parameters[index++] = new McsParameter(13, allowDowngradeDAT ? 1 : 0);
        if (mcsUrl != null) {
            parameters[index++] = new McsParameter(8, mcsUrl);
        }
        // A null proxy replaces any earlier one. Later file updates keep whatever proxy is set
        // here.
        proxy = proxyParam;
        startUpdate();

    }

    /**
     * Update from URL without proxy
     *
     * @param pegNumber	Peg Number passing to the server
     * @param uvUrl 	URL of UV CAB
     * @param mlUrl 	URL of ML CAB
     * @param mcsUrl 	URL of MCS CAB
     * @see #updateFromURL(String, String, String, String, McsEnv.McsProxy)
     */
    public synchronized void updateFromURL(String pegNumber, String uvUrl, String mlUrl, String mcsUrl) {
        updateFromURL(pegNumber, uvUrl, mlUrl, mcsUrl, null);
    }

    /**
     * Update from file with option of downgrading DAT
     *
     * @param path				File path to update
     * @param allowDowngradeDAT	true if downgrade of DAT is allowed, false otherwise..
     *
     * @see #updateFromFile(String)
     */
    public synchronized void updateFromFile(String path, boolean allowDowngradeDAT) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "updateFromFile path is " + path);
        }
        if (updating.get()) {
            return;
        }
        ArrayList<McsParameter> params = new ArrayList<McsParameter>();
        params.add(new McsParameter(7, path));
        params.add(new McsParameter(13, allowDowngradeDAT ? (long)1 :(long)0));

        this.parameters = params.toArray(new McsParameter[params.size()]);
        startUpdate();
    }
}
