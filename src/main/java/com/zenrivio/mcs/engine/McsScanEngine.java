/*
 * Runs a single shared scanning engine: callers queue scan objects, and the engine sends them in
 * batches to an Mcs/McsScan pair, reports progress and results to observers, and keeps per-app
 * results for delta scanning. initEnv must run before getInstance, and scan blocks until
 * onMCSettingChanged has fired at least once. Queued items, active scans and pending updater or
 * telemetry operations are added up by rebalanceThreads to pick a thread count. Growing the count
 * takes effect at once and may create the engine. Shrinking is deferred to EngineIdleTask, which
 * either lowers the thread property or releases the engine entirely. Most mutable state is guarded
 * by the instance monitor, and envParams and appContext by the class monitor.
 */
package com.zenrivio.mcs.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.deltaappscan.DeltaAppScan;
import com.zenrivio.dsf.deltaappscan.ScannedAppInfo;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.mcs.McsException;
import com.zenrivio.mcs.McsInfo;
import com.zenrivio.mcs.McsParameter;
import com.zenrivio.mcs.McsProperty;
import com.zenrivio.mcs.McsScanBase;
import com.zenrivio.mcs.McsScannerInfo;
import com.zenrivio.mcs.McsTracer;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.mcs.android.Mcs;
import com.zenrivio.mcs.android.McsScan;
import com.zenrivio.mcs.logger.VSMLogger;
import com.zenrivio.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.AbstractQueue;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Executes scan operations using MCS engine.
 */
public final class McsScanEngine implements McsEnv.MCSettingChangeListener {
    /**
     * Keys for tokens attached to a ScanObj: ScanCB holds a direct observer that is called before
     * the registered ones, McsParameters and McsProperties are passed into each task,
     * EnableDeltaScan is a Boolean that turns on delta handling, and DeltaScanInfo is attached by
     * scan() and detached again by the completion callback.
     */
    public static final String SCAN_TOKEN_ScanCB = "McsScanEngine.ScanCB";
    public static final String SCAN_TOKEN_Weight = "McsScanEngine.Weight";
    public static final String SCAN_TOKEN_McsParameters = "McsScanEngine.McsParameters";
    public static final String SCAN_TOKEN_McsProperties = "McsScanEngine.McsProperties";
    public static final String SCAN_TOKEN_EnableDeltaScan = "McsScanEngine.EnableDeltaScan";
    public static final String SCAN_TOKEN_DeltaScanInfo = "McsScanEngine.DeltaScanInfo";

    /**
     * Asset files that updateDatabaseIfMissing copies into the app data directory and feeds to an
     * updater, one at a time, when no scanner reports a database version.
     */
    private static final String[] initFileNames = {"vsm_init_uv_dru.dat", "vsm_init_ml_dru.dat"};

    /**
     * Read only by setSysResPolicy to derive threadCount. For example, on 4 cores maxThreadCount
     * is 5, so CONSERV gives 6/4=1, COOP gives 3, MAX gives 5 and MIN gives 1.
     */
    public enum SysResPolicy {
        MIN,      /* Engine uses minimum amount of resources */
        CONSERV, /* Engine uses less resources */
        COOP,    /* Engine co-exists with other process, cooperatively */
        MAX        /* Engine uses as much resources as it can */
    }

    /**
     * Created lazily by getInstance under the class lock, and only after initEnv has stored both
     * envParams and appContext.
     */
    private static McsScanEngine instance = null;

    /**
     * Written by initEnv and updateEnv, and read by createEngine, under the class lock; every
     * engine that is created later uses the latest value.
     */
    private static McsParameter[] envParams = null;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext = null;
    /**
     * Runs the delayed EngineIdleTask posts; adjustThreads removes and re-posts the one idleTask
     * instance, so at most one shrink is pending.
     */
    private static final Handler workerHandler = BackgroundWorker.getSharedHandler();

    /**
     * Higher urgency is removed first because the comparator subtracts obj1's urgency from obj2's:
     * for urgencies 5 and 2, compare gives 2-5=-3, so the urgency-5 object sorts ahead. The
     * capacity of 20 is only an initial size.
     */
    private final PriorityBlockingQueue<ScanObj> priorityQueue = new PriorityBlockingQueue<ScanObj>(
            20, new Comparator<ScanObj>() {
        @Override
        public int compare(ScanObj obj1, ScanObj obj2) {
            return obj2.getUrgency() - obj1.getUrgency();
        }
    });
    /**
     * Holds objects with urgency 0 or less. They are sent only when the queue reaches batchSize in
     * scan(), or during flush, or on a scanNextBatch call made while priorityQueue is empty.
     */
    private final ConcurrentLinkedQueue<ScanObj> normalQueue = new ConcurrentLinkedQueue<ScanObj>();
    /**
     * notifyFinished and notifyScanning iterate the list returned by getSnapshot, so observers can
     * be added or removed while a notification is running.
     */
    private final SnapshotList<ScanObserver> observers = new SnapshotArrayList<ScanObserver>();
    /**
     * Thread count used under heavy load. It is set by setSysResPolicy or setThreadCount and is
     * never below 1.
     */
    private int threadCount = 1;
    /**
     * Properties collected while no Mcs exists; createEngine copies them into the creation
     * property set and then clears them.
     */
    private HashMap<String, McsProperty> oneTimeProperties;


    private Mcs mcsEngine = null;
    private McsTracer tracer = null;
    private McsScan mcsScan = null;
    /**
     * Largest number of tasks per mcsScan.scan call. createEngine replaces it with engine property
     * "7000" when that is readable, but never lets it go below 24.
     */
    private int batchSize = 24;
    /**
     * Tasks handed to mcsScan that have not yet completed: raised in scanNextBatch only after scan
     * succeeds, lowered in the completed callback.
     */
    private int activeScans = 0;
    /**
     * Updater and telemetry operations in progress. They count as workload in rebalanceThreads,
     * which keeps the engine alive while they run.
     */
    private int pendingOps = 0;
    /**
     * False until the first onMCSettingChanged; scan() waits on this object's monitor until then.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Kept so that createEngine can re-apply it to each new Mcs after a release.
     */
    private String pegNumber = null;
    /**
     * In-progress count above which rebalanceThreads asks for threadCount threads instead of one.
     */
    private int singleThreadCap = 20;
    /**
     * Milliseconds EngineIdleTask waits before shrinking or releasing the engine, and between
     * retries while scans are still active.
     */
    private int engineDestructionDelay = 5000; /* in ms */
    /**
     * Snapshot of engine information, replaced by refreshMcsVersion. The getters copy it into a
     * local first, so a concurrent refresh cannot change it between the null check and its use.
     */
    private volatile McsInfo info = null;

    private final EngineIdleTask idleTask = new EngineIdleTask();

    /**
     * Variables to track the engine status for resource management
     */
    private int currentThreads;
    /**
     * Processor count plus one. It is fixed at construction and caps both the policy-derived
     * threadCount and the requests adjustThreads accepts.
     */
    private final int maxThreadCount;

    /**
     * Engine callback for each task: completed reduces the result to one detection, merges any
     * recorded delta result, notifies observers, records app results and lowers activeScans;
     * scanning reports progress and cancels expired objects.
     */
    private final McsScanBase.Callback scanCallback = new McsScanBase.Callback() {
        @Override public void completed(McsScanBase.Task task, McsScanBase.Result result) {

            // The note is the ScanNote that fillBatch attached when it built the task.
            ScanNote note     = ((ScanNote) task.getNote());
            ScanObj  scanObj  = note.scanObj;
            String   category = null;

            // A category is read only for URI objects that are app objects or APK files, from task
            // property "430" at index 1; it stays null otherwise or when the read fails.
            if (scanObj.getObjType() == ScanObj.DataType.URI &&
                    (scanObj instanceof AppScanObj || McsObjectScanner.isFileAPK(scanObj.getURI()))) {

                try {
                    McsProperty val = task.getProperty("430", 1);
                    category = val != null ? val.getString() : null;
                } catch (McsException ex) {
                    /* Should not happen */
                }
            }

            McsScanBase.Detection det = null;
            McsScanBase.Detection[] dets = result.getDetections();
            // Only the first detection reported by the engine is kept.
            if (dets != null && dets.length > 0) {
                det = dets[0];

                // When the name-based refinement changes the type, a new Detection is built that
                // carries the refined type, with the fourth constructor argument passed as 0.
                int type = resolveDetectionType(det);
                if (type != det.getType()) {
                    det = new McsScanBase.Detection(
                            det.getName(), det.getVariant(), det.getScannerID(), 0,
                            det.getElementName(), type, det.getPurpose());
                }

                // A detection whose purpose has bit 1 set is dropped and handled as no detection
                // from here on, which lets a recorded delta result take its place.
                if ((det.getPurpose() & 1) != 0) {
                    det = null;
                }
            }

            /* Logging */
            String detDesc   = "";
            String scnrDesc  = "";
            String resultDesc = "";
            // The descriptions are built only when one of the two log tags is at debug level;
            // otherwise scnrDesc stays empty, and the delta log lines below print it that way.
            if (Tracer.isLoggable("McsScanEngine", Log.DEBUG)||Tracer.isLoggable("McsScanEngine.DeltaAppScan", Log.DEBUG)) {

                if (det != null) {

                    if (det.getType() != 9) {

                        detDesc = describeDetection(det);
                    } else {
                        detDesc = "clean";
                    }

                    scnrDesc = scannerName(det.getScannerID());

                    // Detections of type 9 are logged without the "Detected" prefix and are
                    // described as "clean".
                    if (det.getType() == 9) {
                        Tracer.d("McsScanEngine", detDesc + " by " + scnrDesc + " in " + scanObj.getScanObjectUri());
                    } else {
                        Tracer.d("McsScanEngine", "Detected " + detDesc + " by " + scnrDesc + " in " + scanObj.getScanObjectUri());
                    }

                    if (scanObj.getObjType() == ScanObj.DataType.URI && scanObj instanceof AppScanObj
                            && det.getType() == 9) {
                        resultDesc = detDesc + " by " + scnrDesc;
                        Tracer.d("McsScanEngine.DeltaAppScan", scanObj.getID() + ": " + resultDesc);
                    } else {
                        Tracer.d("McsScanEngine.DeltaAppScan", scanObj.getID() + ": Detected "+ detDesc + " by " + scnrDesc);
                    }
                }
            }

            /* apply delta info, if any */
            Boolean enableDeltaScan = (Boolean) scanObj.getToken(SCAN_TOKEN_EnableDeltaScan);
            ScannedAppInfo deltaInfo = (ScannedAppInfo) scanObj.getToken(SCAN_TOKEN_DeltaScanInfo);
            boolean isAlive = scanObj.isAlive();
            if (deltaInfo != null) {

                // Detached so the object does not carry the recorded info into a later scan.
                scanObj.detachToken(SCAN_TOKEN_DeltaScanInfo);
                // If the narrowed rescan found nothing, the first recorded detection from the
                // earlier full scan stands in; if it found something, the new detection is
                // reported.
                if (det == null) {
                    /* Use recorded detection result */
                    if (deltaInfo.detection != null && deltaInfo.detection.length > 0) {
                        det = deltaInfo.detection[0];
                    }

                    if (Tracer.isLoggable("McsScanEngine.DeltaAppScan", Log.DEBUG)) {
                        String recordedDetesc = describeDetections(deltaInfo.detection);
                        Tracer.d("McsScanEngine.DeltaAppScan", scanObj.getID() +
                                ": Not detected by " + scnrDesc +", using recorded result: " + recordedDetesc);
                    }
                } else {
                    //Detected by other scanner
                    if (Tracer.isLoggable("McsScanEngine.DeltaAppScan", Log.DEBUG)) {
                        Tracer.d("McsScanEngine.DeltaAppScan", scanObj.getID() + ": Detected by " + scnrDesc + ", using " + scnrDesc + " result: " + describeDetection(det));
                    }
                }
            }

            // The reported result holds at most the one chosen detection plus the engine's scanner
            // profiles. If building it throws, the raw engine result is reported unchanged
            // instead.
            McsScanBase.Result aggrResult;
            McsScanBase.Detection[] detections = null;
            if (det != null) {
                //keep only the first detection
                detections = new McsScanBase.Detection [] {det};
            }

            try {
                aggrResult = new McsScanBase.Result(
                        task, detections, null, result.getScannerProfiles(), 0);
            } catch (McsException ex) {
                aggrResult = result;
            }

            /*Inform app client about result*/
            notifyFinished(scanObj, aggrResult, category);

            String appHash = null;

            // The app hash is a task property, so it is read before task.close below.
            if (task instanceof McsScan.ApplicationTask) {

                appHash = getAppHashFromApplicationTask((McsScan.ApplicationTask)task);
            }

            try {
                task.close();
            } catch (McsException ex) {
                /*Ignore*/
            }

            // A new record is stored only for delta-enabled app objects that were not delta
            // rescans, and only when the detection, if any, did not come from scanner 4 or 5 ("MC"
            // or "CAVE").
            if (scanObj.getObjType() == ScanObj.DataType.URI  && scanObj instanceof AppScanObj && deltaInfo == null &&
                    (det == null || (4!=det.getScannerID() && 5!= det.getScannerID())) &&
                    enableDeltaScan != null && enableDeltaScan) {

                DeltaAppScan deltaAppScan = DeltaAppScan.getInstance(appContext);
                ScannedAppInfo appInfo = constructAppInfo((AppScanObj) scanObj);

                // constructAppInfo returns null when the object has no URI, and then nothing is
                // recorded.
                if (appInfo != null) {

                    appInfo.detection = aggrResult.getDetections();
                    appInfo.subItems = note.subItemCount.get();
                    appInfo.appHash = appHash;
                    // Expired objects are not recorded, though observers have already been
                    // notified.
                    if (isAlive) {
                        deltaAppScan.queueScannedApp(appInfo);
                        if (Tracer.isLoggable("McsScanEngine.DeltaAppScan", Log.DEBUG)) {

                            if (det != null && det.getType() == 9) {
                                Tracer.d("McsScanEngine.DeltaAppScan", scanObj.getID() + ": Recorded scan result: ");
                            } else {
                                Tracer.d("McsScanEngine.DeltaAppScan", scanObj.getID() + ": Recorded scan result: " + describeDetection(det));
                            }
                        }
                    }
                }
            }

            // Counted down after this task queued its record, so the last one saves every record.
            final boolean lastScan;
            // The count is lowered under the engine lock, and rebalanceThreads may then schedule
            // the idle task to shrink or release the engine.
            synchronized (McsScanEngine.this) {

                lastScan = --McsScanEngine.this.activeScans == 0;
                rebalanceThreads();
            }

            // The store is saved only by the completion that brings activeScans to 0, and only
            // when records are waiting.
            if (lastScan) {
                //start persisting
                DeltaAppScan deltaAppScan = DeltaAppScan.getInstance(appContext);
                boolean isQueueEmpty = deltaAppScan.isQueueEmpty();
                if (!isQueueEmpty)
                {
                    deltaAppScan.saveScannedApp();
                    Tracer.d("McsScanEngine.DeltaAppScan", "Saved DB");
                }
            }
        }

        // Event 2 marks a new sub-item and is counted in the note. Returning -1 cancels the task
        // once the object is no longer alive; 0 lets it continue.
        @Override public int scanning(McsScanBase.Task task, int event, String data) {

            ScanNote note    = ((ScanNote) task.getNote());
            // Observers receive 1 for each sub-item event and 0 for other events, not the running
            // total; the total is kept in note.subItemCount and recorded in the completion
            // callback.
            long     subItem = event == 2 ? 1 : 0;

            if (event == 2) {
                note.subItemCount.incrementAndGet();
            }

            notifyScanning(note.scanObj, data, subItem);

            if (!note.scanObj.isAlive()) {
                if (Tracer.isLoggable("McsScanEngine", Log.INFO)) {
                    Tracer.i("McsScanEngine", note.scanObj.getDisplayName() + " expired and canceled");
                }

                return -1;
            }

            return 0;
        }

        @Override
        public void reportCleanData(byte[] infectionId) {
        }
    };

    /**
     * Used only to build log text; an unknown id prints as "scanner:" followed by the number, for
     * example "scanner:7".
     */
    private static String scannerName(int scannerId) {

        switch (scannerId) {

            case 1:
                return "TR";
            case 2:
                return "UV";
            case 3:
                return "ML";
            case 4:
                return "MC";
            case 5:
                return "CAVE";
            default:
                return "scanner:"+scannerId;
        }
    }

    /**
     * Retrieves the detection type value, refined from the detection name.
     *
     * @param det - detection
     * @return detection type
     */
    private static int resolveDetectionType(McsScanBase.Detection det) {

        int type = det.getType();
        if (det.getScannerID() == 4 || det.getScannerID() == 5) {
            final String name = det.getName();
            if (name != null && name.startsWith("Android/")) {
                final String subname = name.substring(8);
                if (subname.startsWith("Ransom")) {
                    type = 10;
                } else if (subname.startsWith("Adware")) {
                    type = 11;
                } else if (subname.startsWith("Spyware")) {
                    type = 12;
                }
            }
        }

        return type;
    }

    /**
     * Checks the database versions of the scanners.
     * If none of them has a non-empty value, it calls update in a separate thread.
     */
    private void updateDatabaseIfMissing() {
        boolean emptyMLUVDAT = true;
        if (info == null) {
            return;
        }
        for (McsScannerInfo scannerInfo : info.getScannerInfo()) {
            if (scannerInfo == null || scannerInfo.getScannerID() == 0) {
                continue;
            }

            boolean datversionEmpty = true;

            final String datVersion = scannerInfo.getDatabaseVersion();
            if (datVersion != null) {
                for (int i = 0; i < datVersion.length(); ++i) {
                    char c = datVersion.charAt(i);
                    if (Character.isDigit(c) && '0' != c) {
                        datversionEmpty = false;
                        break;
                    }
                }
            }

            if (!datversionEmpty) {
                emptyMLUVDAT = false;
                break;
            }
        }

        if (emptyMLUVDAT) {
            //call update at a separate thread.
            new Thread(){
                @Override
                public void run() {


                    /* Fill up database from the bundled files */
                    String dbPath = appContext.getApplicationInfo().dataDir + "/";
                    McsUpdate updater = createUpdater(null, null);
                    if (updater == null) {
                        return;
                    }

                    for (String initFileName : initFileNames) {
                        String path = dbPath + initFileName;
                        try {
                            // The asset is copied into the data directory so the updater can read
                            // it from path; the finally block deletes the copy whether or not the
                            // update succeeded.
                            FileUtils.dumpAssetFile(appContext, dbPath, initFileName, initFileName);
                            // The file path is passed as parameter 7 to the update call.
                            McsUpdate.Result result = updater.update(new McsParameter[]{
                                    new McsParameter(7, path)
                            });

                            /* if db is updated, clear app records. */

                            if (result != null) {
                                for (McsUpdate.ScannerResult res : result.getScannerResults()) {
                                    String oldVer = res.getOldVer();
                                    String newVer = res.getNewVer();
                                    // If any scanner's new version is non-null and differs from
                                    // the old one, or there was no old one, the delta records are
                                    // cleared once for this file, since they were made with the
                                    // earlier database.
                                    if (newVer != null && (oldVer == null || !oldVer.equals(newVer))) {
                                        clearAppRecords();
                                        break;
                                    }
                                }
                            }

                        } catch (Exception ex) {
                            Tracer.w(this.getName(), "Error initial update from " + initFileName, ex);
                        } finally {
                            FileUtils.removePath(path);
                        }
                    }

                    // Called after all files are processed, so getUnifiedVersion and the other
                    // getters report the loaded database versions.
                    refreshMcsVersion();
                    destroyUpdater(updater);

                }
            }.start();

        }
    }

    /**
     * maxThreadCount must be set before setSysResPolicy reads it. The engine is created with one
     * thread so refreshMcsVersion can fill info for updateDatabaseIfMissing. The final rebalance
     * with empty queues asks for 0 threads, which posts the idle task; unless work arrives, the
     * engine is released after engineDestructionDelay.
     */
    private McsScanEngine() {
        currentThreads = 0;
        maxThreadCount = availableProcessors() + 1;
        setSysResPolicy(SysResPolicy.COOP);

        McsEnv.registerMCSettingChangeListener(this);
        /*Start with a single engine thread*/
        createEngine(1);
        refreshMcsVersion();

        updateDatabaseIfMissing();
        rebalanceThreads();
    }

    /**
     * Notifies scan finished to all the observers.
     *
     * @param obj    - scan object that is finished.
     * @param result - scan result
     * @param cate   - category
     */
    private void notifyFinished(ScanObj obj, McsScanBase.Result result, String cate) {

        /* Call the direct observer */
        ScanObserver direct = (ScanObserver) obj.getToken(SCAN_TOKEN_ScanCB);
        if (direct != null) {
            direct.finished(obj, result, cate);
        }

        /* Call the registered observers */
        for (ScanObserver obs : observers.getSnapshot()) {
            obs.finished(obj, result, cate);
        }
    }

    /**
     * Notifies scan status to all the observers.
     *
     * @param obj      - scan object that is on scanning.
     * @param fileName - file name of the scan object currently on scanning.
     * @param subItem  - number of elements in the scan object currently on scanning.
     */
    private void notifyScanning(ScanObj obj, String fileName, long subItem) {
        /* Call the direct observer */
        ScanObserver direct = (ScanObserver) obj.getToken(SCAN_TOKEN_ScanCB);
        if (direct != null) {
            direct.scanning(obj, fileName, subItem);
        }

        /* Call the registered observers */
        for (ScanObserver obs : observers.getSnapshot()) {
            obs.scanning(obj, fileName, subItem);
        }
    }

    /**
     * Closes the scanner before the engine, ignoring close errors. The engine is closed only when
     * a scanner exists. Setting currentThreads to 0 makes the next request above 0 create a new
     * engine.
     */
    private synchronized void releaseEngine() {

        /* Destroy MCS instances */
        if (mcsScan != null) {
            try {
                mcsScan.close();
            } catch (McsException e) {
                //Ignore errors
            }

            mcsScan = null;
            try {
                mcsEngine.close();
            } catch (McsException e) {
                //Ignore errors
            }

            mcsEngine = null;
        }

        currentThreads = 0;
    }

    /**
     * Does nothing without both a tracer and an engine. createEngine reaches it through
     * startVsmLogger, so a tracer started earlier is applied to each new engine.
     */
    private void applyTracer() {
        if(tracer == null) return;
        if (mcsEngine != null) {
            try {
                mcsEngine.startTracer(tracer);
            } catch (McsException e) {
                if (Tracer.isLoggable("McsScanEngine", Log.INFO)) {
                    Tracer.i("McsScanEngine", "Failed to start trace:" + e);
                }
            }
        }
    }

    /**
     * Gets the processors count. On API 17 and later it comes from Runtime.getRuntime(),
     * otherwise it is counted from the /sys/devices/system/cpu directory, where each core
     * is "cpu" followed by the core id starting from 0.
     * If the directory cannot be listed, 1 is returned.
     *
     * @return the processors count
     */
    public static int availableProcessors() {
        // Example for older releases: entries cpu0 to cpu3 plus cpufreq give 4, because cpufreq
        // does not match "cpu" followed by digits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            int processorCount = 1;
            try {
                File cpuInfo = new File("/sys/devices/system/cpu/");
                File[] cpuList = cpuInfo.listFiles(new FileFilter() {
                    @Override public boolean accept(File file) {
                        return Pattern.matches("cpu[0-9]+", file.getName());
                    }
                });
                if (null != cpuList) {
                    processorCount = cpuList.length;
                }
            } catch (Exception e) {
            }
            return processorCount;
        }
    }

    /**
     * Get the application hash from Application task
     *
     * @param task the application task
     * @return the application hash value
     */
    public static String getAppHashFromApplicationTask(McsScan.ApplicationTask task) {
        String appHash = null;

        if (task != null) {
            try {
                McsProperty hashProperty = task.getProperty("5012", 0);
                byte[] appHashBinary = hashProperty != null ? hashProperty.getBinary().array() : null;
                if (appHashBinary != null && appHashBinary.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : appHashBinary) {
                        // Masking with 0xFF stops sign extension: byte -1 gives "ff" rather than
                        // "ffffffff".
                        String s = Integer.toHexString(b & 0xFF);
                        // Pads single-digit values, so 0x0A becomes "0a" and every byte takes
                        // exactly two characters.
                        if (s.length() == 1) {
                            sb.append('0');
                        }
                        sb.append(s);
                    }
                    appHash = sb.toString();
                }
            } catch (McsException e) {
                e.printStackTrace();
            }
        }

        return appHash;
    }

    /**
     * Gets singleton instance of {@link McsScanEngine} class.
     *
     * @return singleton instance of {@link McsScanEngine} class
     * @throws IllegalStateException the exception that is thrown when trying to use a method or
     * a constructor at an illegal or inappropriate time.
     */
    public synchronized static McsScanEngine getInstance() {
        if (instance == null) {
            if (envParams == null || appContext == null) {
                throw new IllegalStateException("Call initEnv first");
            }
            instance = new McsScanEngine();
        }

        return instance;
    }

    /**
     * Gets the number in bytes in human readable format.
     *
     * @param bytes - number of bytes
     * @return number of bytes in human readable format.
     */
    @SuppressLint("DefaultLocale")
    public static String humanReadableByteCount(long bytes) {
        try {
            if (bytes < 1024) return bytes + " B";
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = ("KMGTPE").charAt(exp - 1) + "B";
            return String.format("%.2f %s", bytes / Math.pow(1024, exp), pre);
        } catch (Exception ex) {
            return Long.toString(bytes);
        }
    }

    /**
     * Initializes MCS engine environment.
     *
     * @param context - the application's environment.
     * @param params  - array of MCS parameter
     */
    public static void initEnv(Context context, McsParameter[] params) {

        /* Create database dir */
        FileUtils.createDir(McsEnv.getDBPath(context));

        if (context == null || params == null) {
            return;
        }

        synchronized (McsScanEngine.class) {
            // Stores the application context rather than the context that was passed in, since the
            // static field outlives any one component.
            appContext = context.getApplicationContext();
            envParams = params;
        }
    }

    /**
     * Initializes MCS engine environment.
     *
     * @param context - the application's context.
     */
    public static void initEnv(Context context) {
        // Does nothing once appContext is set, so it never replaces parameters stored earlier;
        // updateEnv is the way to change them.
        if (appContext == null) {
            initEnv(context, McsEnv.getScanEngineParams(context));
        }
    }

    /**
     * Set one time properties to the {@link Mcs} instance while it is being created
     * @param mcsProperties {@link McsProperty.Set} instance for properties need be set while
     *                      {@link Mcs} is created at the first time
     */
    private void applyOneTimeProperties(McsProperty.Set mcsProperties) {
        if (oneTimeProperties != null && oneTimeProperties.size() > 0) {
            for (Map.Entry<String, McsProperty> entry : oneTimeProperties.entrySet()) {
                String propertyName = entry.getKey();
                McsProperty property = entry.getValue();
                if (Tracer.isLoggable("McsScanEngine", Log.DEBUG)) {
                    Tracer.d("McsScanEngine", "Setting property while creating MCS " + propertyName + ", value str:" +
                            (property == null ? "" : (property.getString() + ", int:" + property.getInt())));
                }
                mcsProperties.set(propertyName, property);
            }
            oneTimeProperties.clear();
        }
    }

    /**
     * Controls number of threads based on workload.
     *
     * @param reqThreads Number of thread that is used internally.
     *                   0 to maxThreadCount
     */
    private synchronized void adjustThreads(int reqThreads) {
        if (reqThreads < 0 || reqThreads > maxThreadCount) {
            return;
        }

        idleTask.targetThreads = reqThreads;

        if (reqThreads > currentThreads) {

            if (currentThreads == 0) {
                createEngine(reqThreads);
            } else {
                if (mcsScan != null) {
                    try {
                        mcsScan.setProperty("7", new McsProperty(reqThreads));
                    } catch (McsException e) { /* Should be ignored */ }
                }

                currentThreads = reqThreads;
            }

            workerHandler.removeCallbacks(idleTask);

        } else if (reqThreads < currentThreads) {

            workerHandler.removeCallbacks(idleTask);
            workerHandler.postDelayed(idleTask, engineDestructionDelay);
        }
    }

    /**
     * Re-adjust the number of engine threads based on current workload
     */
    private synchronized void rebalanceThreads() {
        final int inprogress = normalQueue.size() + priorityQueue.size() + activeScans + pendingOps;
        int nthreads = inprogress > singleThreadCap ? threadCount : (inprogress > 0 ? 1 : 0);
        if (nthreads > 0 && nthreads < currentThreads) {
            nthreads = currentThreads > threadCount ? threadCount : currentThreads;
        }

        if (priorityQueue.size() > 0 && (normalQueue.size() + activeScans) > 0 && currentThreads > 0) {

            ++nthreads;
            Tracer.i("McsScanEngine", "Overload thread will start.");
        }

        adjustThreads(nthreads);
    }

    /**
     * Creates the engine instances.
     *
     * @param reqThreads Number of threads
     */
    private synchronized void createEngine(int reqThreads) {
        if(mcsScan != null)
            return;
        try {

            McsParameter[] _params;
            synchronized (McsScanEngine.class) {
                _params = envParams;
            }

            McsProperty.Set deviceProperties = McsEnv.getScanEngineProp(appContext);
            applyOneTimeProperties(deviceProperties);
            mcsEngine = new Mcs(appContext, _params, deviceProperties);

            McsProperty engineProp = mcsEngine.getProperty("7000", 0);
            // Property "7000" is used only when its type is 0, read as an integer; a value below
            // 24 is raised to 24.
            if (engineProp != null && engineProp.getType() == 0) {
                batchSize = (int) engineProp.getInt();
                if (batchSize < 24) {
                    batchSize = 24;
                }
            }

            /* Set PEG number */
            if (pegNumber != null) {
                mcsEngine.setProperty(
                        "2",
                        new McsProperty(pegNumber));
            }

            /* Create scanner instance */
            final McsProperty.Set scanProp = new McsProperty.Set();
            scanProp.set("7", new McsProperty(reqThreads));

            mcsScan = new McsScan(mcsEngine, null, scanProp, scanCallback);

            currentThreads = reqThreads;

            startVsmLogger();

        } catch (Exception e) {
            if (mcsEngine != null) {
                try {
                    mcsEngine.close();
                } catch (McsException mex) { /* Do nothing */ }
                mcsEngine = null;
            }
        } catch (LinkageError e) {
            Tracer.d("McsScanEngine", "", e);
        }
    }

    /**
     * Updates environment parameter.
     *
     * @param params - MCS parameters.
     */
    public static void updateEnv(McsParameter[] params) {
        synchronized (McsScanEngine.class) {
            envParams = params;
        }
    }

    private void startVsmLogger() {
        VSMLogger.start(appContext);
        applyTracer();
    }

    /**
     * Callers hold the engine lock. Rebalancing first makes sure an engine with threads exists
     * before tasks are built. A non-empty priority queue is served alone. If the scan call throws,
     * each task gets a null finished notification and is closed, and activeScans is not raised.
     */
    private void scanNextBatch() {
        LinkedList<McsScanBase.Task> tasks = new LinkedList<McsScanBase.Task>();

        /* Adjust number of threads */
        rebalanceThreads();

        if (priorityQueue.size() > 0) {
            fillBatch(tasks, priorityQueue);
        } else {
            fillBatch(tasks, normalQueue);
        }

        if (tasks.size() > 0) {

            try {

                mcsScan.scan(tasks.toArray(new McsScanBase.Task[tasks.size()]));
                activeScans += tasks.size();
            } catch (McsException e) {

                for (McsScanBase.Task tsk : tasks) {
                    notifyFinished(((ScanNote) tsk.getNote()).scanObj, null, null);
                    try {
                        tsk.close();
                    } catch (McsException ex) {
                        /* Ignore errors */
                    }
                }
            }
        }
    }

    /**
     * Removes up to batchSize objects. Every removed object either becomes a task or receives a
     * null finished notification: when it has expired, when there is no scanner, or when it has an
     * unsupported type or a missing package name or URI. Throwing McsException(0, 0) sends those
     * cases to the notification branch.
     */
    private void fillBatch(List<McsScanBase.Task> tasks, AbstractQueue<ScanObj> queue) {
        ScanObj scanObj;
        while (tasks.size() < batchSize && queue.size() > 0) {
            scanObj = queue.remove();
            if (scanObj.isAlive()) {
                if (mcsScan != null) {
                    try {
                        McsParameter[] mcsParam = (McsParameter[]) scanObj.getToken(SCAN_TOKEN_McsParameters);
                        McsProperty.Set mcsProp = (McsProperty.Set) scanObj.getToken(SCAN_TOKEN_McsProperties);

                        McsScanBase.Task task;
                        if (scanObj.getObjType() == ScanObj.DataType.DATA) {

                            task = new McsScanBase.DataTask(mcsScan, scanObj.getData(), mcsParam, mcsProp, new ScanNote(scanObj));
                        } else if(scanObj.getObjType() == ScanObj.DataType.URI) {
                            if (scanObj instanceof AppScanObj) {
                                String pkgName = scanObj.getID();
                                if (pkgName != null) {
                                    task = new McsScan.ApplicationTask(mcsScan, pkgName, mcsParam, mcsProp, new ScanNote(scanObj));
                                } else {
                                    throw new McsException(0, 0);
                                }
                            } else {
                                String uri = scanObj.getURI();
                                if (uri != null) {
                                    task = new McsScan.FileTask(mcsScan, uri, mcsParam, mcsProp, new ScanNote(scanObj));
                                }
                                else
                                    throw new McsException(0, 0);
                            }
                        }
                        else
                            throw new  McsException(0, 0);
                        tasks.add(task);
                    } catch (McsException ex) {
                        /* Problem preparing task, notify the observer */
                        notifyFinished(scanObj, null, null);
                    }
                } else {
                    notifyFinished(scanObj, null, null);
                }
            } else {

                /*App is not being scanned, indicate the scan is completed*/
                notifyFinished(scanObj, null, null);
            }
        }
    }

    /**
     * Returns formatted description of the detection.
     *
     * @param det - detection
     * @return formatted description of the detection
     */
    private String describeDetection(McsScanBase.Detection det) {
        String info;
        if (det != null) {
            info = det.getName();
            String variant = det.getVariant();
            if (variant != null && !variant.isEmpty()) {
                info += "." + variant;
            }
        } else {
            info = "not detected";
        }
        return info;
    }

    /**
     * Describes only the first detection, matching the callback, which keeps only the first one.
     */
    private String describeDetections(McsScanBase.Detection[] dets) {
        String info = "not detected";
        if (dets != null && dets.length > 0) {
            info = describeDetection(dets[0]);
        }
        return info;
    }

    /**
     * Aborts all comming scans.
     */
    public void abort() {
        priorityQueue.clear();
        abortNormalScan();
    }

    /**
     * Only clears the non-priority queue, so it will not affect on the single app scan
     * or ask to clean the threat.
     */
    public void abortNormalScan() {
        normalQueue.clear();
        synchronized (this) {
            if (mcsScan != null) {
                try {
                    mcsScan.cancelAll();
                    rebalanceThreads();
                } catch (Exception ex) {
                    Tracer.w("McsScanEngine", ex.toString());
                }
            }
        }
    }

    /**
     * Adds ScanObserver to observers list.
     *
     * @param obs - ScanObserver.
     */
    public void addObserver(ScanObserver obs) {
        observers.add(obs);
    }

    /**
     * Removes installed and recorded apps information from database
     */
    public void clearAppRecords() {
        DeltaAppScan deltaAppScan = DeltaAppScan.getInstance(appContext);
        deltaAppScan.clearAppRecords();
        Tracer.d("McsScanEngine.DeltaAppScan", "Cleared DB");
    }

    /**
     * clear One Time Properties
     */
    public void clearOneTimeProperties() {
        if (oneTimeProperties != null) {
            oneTimeProperties.clear();
        }
    }

    /**
     * Constructs installed app information based on given app.
     * NOTE: caller must have scanObj.getObjType() == ScanObj.DataType.URI &&
     * scanObj instanceof AppScanObj
     *
     * @param scanObj app object in URI obect
     * @return detailed information about the installed app
     */
    public ScannedAppInfo constructAppInfo(AppScanObj scanObj) {
        ScannedAppInfo appInfo = null;
        String apkPath = scanObj.getURI();
        if (apkPath != null) {
            File f = new File(apkPath);
            appInfo = new ScannedAppInfo(
                    scanObj.getPkgName(), f.length(), f.lastModified(), getUnifiedVersion());
        }

        return appInfo;
    }

    /**
     * Gets DAT version of the engine.
     *
     * @return DAT version of the engine.
     */
    public String getDATVersion() {
        McsInfo engineInfo = info;
        if (engineInfo != null) {
            return (engineInfo.getScannerInfo()[2].getDatabaseVersion() + "." + engineInfo.getScannerInfo()[3].getDatabaseVersion());
        } else {
            return "";
        }
    }

    /**
     * Gets engine version of the engine.
     *
     * @return engine version of the engine.
     */
    public String getEngineVersion() {
        McsInfo engineInfo = info;
        if (engineInfo != null && engineInfo.getMcsVer() != null) {
            return engineInfo.getMcsVer();
        } else {
            return "";
        }
    }

    /**
     * Gets actual {@link Mcs}
     *
     * @return {@link Mcs}
     */
    public Mcs getMcsEngine() {
        return mcsEngine;
    }

    @VisibleForTesting
    public HashMap<String, McsProperty> getOneTimePropertiesForTesting() {
        return oneTimeProperties;
    }

    /**
     * Gets unified scannerInfo version
     *
     * @return unified scannerInfo version
     */
    public String getUnifiedVersion() {
        McsInfo engineInfo = info;
        if (engineInfo != null) {
            return engineInfo.getUnifiedVer();
        } else {
            return "";
        }
    }

    /**
     * Convenience overload without a proxy.
     */
    public synchronized McsUpdate createUpdater(McsParameter[] param, McsUpdate.Callback cb) {
        return createUpdater(param, cb, null);
    }

    /**
     * pendingOps is raised before the engine check, so the rebalance asks for at least one thread
     * and creates the engine if it was released. On failure the count is undone at once; on
     * success the caller must pass the updater to destroyUpdater to undo it.
     */
    public synchronized McsUpdate createUpdater(McsParameter[] param, McsUpdate.Callback cb,
            McsEnv.McsProxy proxy) {
        pendingOps++;
        rebalanceThreads();

        McsUpdate updater = null;
        if (mcsEngine != null) {
            try {
                // Proxy settings, when given, are converted by McsEnv into a property set for the
                // updater.
                McsProperty.Set proxyProps = proxy != null ? McsEnv.addMcProxy(null, proxy) : null;
                updater = new McsUpdate(mcsEngine, param, proxyProps, cb);
            } catch (McsException e) {
                Tracer.d("McsScanEngine", "Error creating updater");
            }
        }

        if (updater == null) {
            pendingOps--;
            rebalanceThreads();
        }
        return updater;
    }

    /**
     * A null updater is ignored, which matches createUpdater having already undone its count when
     * it returned null.
     */
    public synchronized void destroyUpdater(McsUpdate updater) {
        if (updater != null) {

            try {
                updater.close();
            } catch (McsException e) {
                Tracer.w("McsScanEngine", "Error closing updater", e);
            }

            pendingOps--;
            rebalanceThreads();
        }
    }

    /**
     * Releases the native engine when the object is finalized, after the superclass finalizer has
     * run.
     */
    @Override protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            releaseEngine();
        }
    }

    /**
     * Scans next batch of tasks until queue is empty
     */
    public synchronized void flush() {

        while ((priorityQueue.size() + normalQueue.size()) > 0) {
            scanNextBatch();
        }
    }

    /**
     * Gets database version based on unified version.
     *
     * @return database version based on unified version.
     */
    public String getDatabaseVersion() {
        return getUnifiedVersion();
    }

    /**
     * Called when the MC setting changes,
     * applies notified parameters to the agent scan engine.
     *
     * @param set MCS parameter set that has been changed.
     */
    @Override
    public void onMCSettingChanged(McsProperty.Set set) {

        synchronized (this) {
            if (mcsEngine != null) {
                try {
                    mcsEngine.setProperty(set);
                } catch (McsException e) {
                    Tracer.w("McsScanEngine", "Error updating MC setting", e);
                }
            }
        }

        if (!ready.get()) {
            synchronized (ready) {
                ready.set(true);
                ready.notifyAll();
            }
        }
    }

    /**
     * Update engine and DAT version variables
     */
    public synchronized void refreshMcsVersion() {
        try {
            if (mcsEngine != null) {
                info = mcsEngine.getMcsInfo();
            }
        } catch (McsException e) {
            info = null;
        }
    }

    /**
     * Removes observer from the observers list.
     *
     * @param obs - ScanObserver.
     */
    public void removeObserver(ScanObserver obs) {
        observers.remove(obs);
    }

    /**
     * Scans one scan object.
     *
     * @param scanObj - scan object.
     */
    public void scan(ScanObj scanObj) {
        if (!ready.get()) {
            synchronized (ready) {
                if (!ready.get()) {
                    try {
                        ready.wait();
                    } catch (InterruptedException ex) {
                        /* Ignore errors */
                    }

                }
            }
        }

        synchronized (this) {
            if (scanObj.getObjType() == ScanObj.DataType.URI && scanObj instanceof AppScanObj) {

                //DeltaApp scan

                Boolean enableDeltaScan =(Boolean) scanObj.getToken(SCAN_TOKEN_EnableDeltaScan);
                if (enableDeltaScan !=null && enableDeltaScan) {

                    DeltaAppScan deltaAppScan = DeltaAppScan.getInstance(appContext);
                    AppScanObj appScanObj = (AppScanObj) scanObj;
                    ScannedAppInfo appInfo = constructAppInfo(appScanObj);

                    // On true, the code below reads the recorded sub-item count and detection from
                    // appInfo.
                    boolean deltaScanAvailable = deltaAppScan.getScannedAppInfo(appInfo);
                    if(deltaScanAvailable) {

                        notifyScanning(scanObj, scanObj.getURI(),appInfo.subItems);

                        McsParameter[] mcsParams = (McsParameter[]) scanObj.getToken(SCAN_TOKEN_McsParameters);
                        if (mcsParams != null) {
                            int originalScanners = 0;
                            boolean MCUDSpecified = false;
                            boolean MLUDSpecified = false;

                            for (McsParameter mcsPar : mcsParams) {

                                if (mcsPar.getID() == 22) {

                                    originalScanners++;
                                    int scannerId = ((Number) mcsPar.getValue()).intValue();
                                    if (scannerId == 4) {

                                        MCUDSpecified = true;
                                    } else if (scannerId == 5) {

                                        MLUDSpecified = true;
                                    }
                                }
                            }

                            // Example: scanner parameters 2 and 4 become 1 and 4; parameters 2 and
                            // 3 use the recorded result; no scanner parameter becomes just 1.
                            // Parameters other than 22 are always kept.
                            if (originalScanners ==0 || MCUDSpecified || MLUDSpecified) {
                                /* request to scan again with the scanner parameters replaced */

                                List<McsParameter> updatedParams  = new LinkedList<>();
                                for (McsParameter mcsPar : mcsParams) {
                                    if (mcsPar.getID() != 22)
                                        updatedParams.add(mcsPar);
                                }
                                updatedParams.add(
                                        new McsParameter(22, 1));
                                if (MCUDSpecified) {

                                    updatedParams.add(
                                            new McsParameter(22, 4));
                                }
                                if (MLUDSpecified) {

                                    updatedParams.add(
                                            new McsParameter(22, 5));
                                }

                                scanObj.changeToken(SCAN_TOKEN_McsParameters, updatedParams.toArray(new McsParameter[updatedParams.size()]));
                                scanObj.attachToken(SCAN_TOKEN_DeltaScanInfo, appInfo);
                                if (Tracer.isLoggable("McsScanEngine.DeltaAppScan", Log.DEBUG)) {

                                    Tracer.d("McsScanEngine.DeltaAppScan", scanObj.getID() + ": Recorded, scanning again only by MC");
                                }
                            } else {
                                /* DeltaScan Enabled and recorded, not need re-scan using other engines*/

                                scanObj.attachToken("DeltaAppScan.IsDeltaScan", Boolean.TRUE);

                                McsScanBase.Result result = null;

                                try {
                                    // The result has no task. If building it throws, the method
                                    // falls through and queues a full scan instead.
                                    result = new McsScanBase.Result(null, appInfo.detection, null, null, 0);
                                } catch (McsException ex) {}

                                if (result != null) {

                                    if (Tracer.isLoggable("McsScanEngine.DeltaAppScan", Log.DEBUG)) {

                                        Tracer.d("McsScanEngine.DeltaAppScan", scanObj.getID() + ": Recorded, using: " + describeDetections(appInfo.detection));
                                    }

                                    notifyFinished(scanObj, result, null);

                                    return;
                                }
                            }
                        }
                    } else {
                        Tracer.d("McsScanEngine.DeltaAppScan",scanObj.getID()+": Not recorded");
                    }
                } else {
                    Tracer.d("McsScanEngine.DeltaAppScan",scanObj.getID()+": Delta scan is disabled");
                }
            }

            // Urgent objects are sent at once; normal ones wait until a full batch has built up.
            if (scanObj.getUrgency() > 0) {
                priorityQueue.add(scanObj);
                scanNextBatch();
            } else {
                normalQueue.add(scanObj);
                if (normalQueue.size() >= batchSize) {
                    scanNextBatch();
                }
            }
        }
    }

    /**
     * Sends telemetry report.
     *
     * @return true - if telemetry report successfully sent.
     */
    public boolean sendTelemetry() {
        boolean success = false;

        synchronized (this) {
            ++pendingOps;
            rebalanceThreads();
        }

        if (mcsEngine != null) {
            try {
                mcsEngine.sendTelemetry();
                success = true;
            } catch (McsException e) {
                success = false;
            }
        }

        synchronized (this) {
            --pendingOps;
            rebalanceThreads();
        }
        return success;
    }

    /**
     * Sets MCS engine closing threads delay in milli seconds.
     *
     * @param destroyDelay - delay in milli seconds.
     */
    public synchronized void setEngineDestructionDelay(int destroyDelay) {
        engineDestructionDelay = destroyDelay;
    }

    /**
     * Set one time property to the {@link Mcs} instance while it is being created
     * @param propName the name of the property
     * @param property {@link McsProperty} instance for properties need be set while
     *                 {@link Mcs} is created at the first time
     */
    public void setOnetimeProperty(String propName, McsProperty property) {
        if (mcsEngine != null) {
            try {
                if (Tracer.isLoggable("McsScanEngine", Log.DEBUG)) {
                    Tracer.d("McsScanEngine", "Setting property " + propName + ", value str:" + (property == null ? "" : (property.getString() + ", int:" + property.getInt())));
                }
                mcsEngine.setProperty(propName, property);
            } catch (McsException ex) {
                if (Tracer.isLoggable("McsScanEngine", Log.DEBUG)) {
                    Tracer.d("McsScanEngine", "setPropertyException:" + ex.getMessage());
                }
            }
        } else {
            if (oneTimeProperties == null) {
                oneTimeProperties = new HashMap<>(1);
            }
            oneTimeProperties.put(propName, property);
        }
    }

    /**
     * Sets Peg number.
     *
     * @param peg - peg number
     */
    public synchronized void setPEGNumber(String peg) {
        pegNumber = peg;
        if (mcsEngine != null) {
            try {
                mcsEngine.setProperty("2", new McsProperty(peg));
            } catch (McsException e) {
                Tracer.w("McsScanEngine", "Error updating PEG number", e);
            }
        }
    }

    /**
     * Sets scan http timeout
     *
     * @param timeout setting in milli seconds
     */
    public synchronized void setScanHttpTimeout(int timeout) {
        try {

            if (mcsScan != null) {
                Tracer.i("McsScanEngine", "setScanHttpTimeout :"+timeout);
                McsProperty.Set mcsProperties = new McsProperty.Set();
                mcsProperties.set("2001", new McsProperty((long) timeout));
                mcsProperties.set("2003", new McsProperty((long) timeout));
                mcsProperties.set("2002",new McsProperty((long) timeout));
                mcsScan.setProperty(mcsProperties);
            } else { /* Creating MCS, to apply property later */
                setOnetimeProperty("2001",
                        new McsProperty((long) timeout));
                setOnetimeProperty("2003",
                        new McsProperty((long) timeout));
                setOnetimeProperty("2002",
                        new McsProperty((long) timeout));
            }
        } catch (McsException ex) {
            if (Tracer.isLoggable("McsScanEngine", Log.DEBUG)) {
                Tracer.d("McsScanEngine", "Error setScanHttpTimeout" + ex);
            }
        }
    }

    /**
     * Controls the maximum number of scan objects to include in single threading mode
     *
     * @param reqObjsLimit Minimum queued scan objects to trigger multithread mode
     */
    public void setSingleThreadCap(int reqObjsLimit) {
        if (reqObjsLimit > 0) {
            singleThreadCap = reqObjsLimit;
        }
    }

    /**
     * Changes only threadCount; a running engine picks up the new count at its next rebalance.
     */
    public void setSysResPolicy(SysResPolicy policy) {

        int thf;
        switch (policy) {
            case CONSERV:
                thf = (maxThreadCount + 1) / 4;
                break;
            case COOP:
                thf = (maxThreadCount + 1) / 2;
                break;
            case MAX:
                thf = maxThreadCount;
                break;
            default:
                thf = 1;
        }

        threadCount = thf >= 1 ? thf : 1;
    }

    /**
     * Sets thread count.
     *
     * @param nthreads - thread count.
     */
    public void setThreadCount(int nthreads) {
        threadCount = nthreads < 1 ? 1 : nthreads;
    }

    /**
     * Starts MCS engine tracer.
     *
     * @param tracer - McsTracer instance
     */
    public void startTracer(McsTracer tracer) {
        this.tracer = tracer;
        applyTracer();
    }

    /**
     * Stops MCS engine tracer.
     */
    public void stopTracer() {
        McsTracer tracer = this.tracer;
        this.tracer = null;

        if (tracer != null) {
            if (mcsEngine != null) {
                try {
                    mcsEngine.stopTracer();
                } catch (McsException e) {
                    if (Tracer.isLoggable("McsScanEngine", Log.INFO)) {
                        Tracer.i("McsScanEngine", "Failed to stop trace:" + e);
                    }
                }
            }
        }
    }

    /**
     * Callback of scan engine
     */
    public interface ScanObserver {
        /**
         * This method is called when a scan object is finished scanning
         *
         * @param obj    the scan object finished scanning
         * @param result the result of the scan
         * @param cate   the category which the scanned application is belonged to
         */
        void finished(ScanObj obj, McsScanBase.Result result, String cate);

        /**
         * This method is called when a scan object is enter a new sub element, when it is a container
         *
         * @param obj            the scan object
         * @param subItemToScan  the name of the scan object
         * @param subItemsCount  total sub items to scan
         */
        void scanning(ScanObj obj, String subItemToScan, long subItemsCount);
    }

    /**
     * Attached to each task as its note so both callbacks can find the scan object. subItemCount
     * is atomic because scanning events raise it while completed reads it.
     */
    private static class ScanNote {

        public ScanObj scanObj;
        public AtomicLong subItemCount;

        public ScanNote(ScanObj obj){
            scanObj = obj;
            subItemCount = new AtomicLong(0);
        }
    }

    /**
     * Runs on the shared worker handler after engineDestructionDelay, under the engine lock that
     * adjustThreads uses to write targetThreads.
     */
    private final class EngineIdleTask implements Runnable {

        public int targetThreads;

        @Override  public void run() {

            synchronized (McsScanEngine.this) {

                // Target 0 releases the engine only when no scans are active, and otherwise
                // re-posts itself to try again. A non-zero target lowers the thread count in
                // place.
                if (targetThreads == 0) {
                    if (activeScans == 0 && mcsEngine != null) {
                        releaseEngine();
                    } else {
                                /* Try it again in next cycle */
                        workerHandler.postDelayed(this, engineDestructionDelay);
                    }
                } else {

                    currentThreads = targetThreads;
                    if (mcsScan != null) {
                        try {
                            mcsScan.setProperty("7", new McsProperty(targetThreads));
                        } catch (McsException ex) { /* Ignore */ }
                    }
                }
            }
        }
    }
}
