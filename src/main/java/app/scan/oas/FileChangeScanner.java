package app.scan.oas;

import android.content.Context;
import android.util.Log;

import app.manager.ScanController;
import app.scan.legacy.ConfigEntry;
import app.scan.legacy.ConfigParser;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.debug.Tracer;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.FileScanObj;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The file change scanner of OAS.
 */
public class FileChangeScanner extends OasScanner implements FileChangeMonitorCapability.FileChangeObserver {

    /**
     * Public, non-final and static: any code can reassign it, and the change affects every
     * instance.
     */
    public static String TAG = "OasFileScan";

    private final FileChangeMonitorCapability fileCapability;

    private final Object scanWaitLock = new Object();

    private final Object pendingLock = new Object();
    private final List<String> pendingPaths = new ArrayList<String>();

    private final Object watchLock = new Object();
    private List<ConfigEntry> watchPaths;

    /**
     * Shared across instances and only incremented while debug logging is enabled.
     */
    static int fileEventCount = 0;
    private int scanDelayMs;
    private int pendingThreshold;

    // Config JSON default value
    private static final String DEFAULT_CONFIG = "{\"values\":[{\"path\":\"/sdcard\",\"isWatched\":true}]}";

    /**
     * Creates the scanner watching the default path.
     *
     * @param context The application context
     * @param scanController The scan controller
     */
    public FileChangeScanner(Context context, ScanController scanController) {
        super(context, scanController);

        final CapabilityManager capManager = com.zenrivio.vsm.impl.DependencyInjectorHolder.getInstance().getInjector().getCapabilityManager();
        FileChangeMonitorCapability fileCapability = null;
        if (capManager != null) {
            fileCapability = (FileChangeMonitorCapability) capManager
                    .getCapability("mfe:FileChangeMonitorCapability");
        }
        if (fileCapability == null) {
            final CapabilityManagerDelegate delegate = new CapabilityManagerDelegate(this.context);
            fileCapability = (FileChangeMonitorCapability) delegate
                    .getCapability("mfe:FileChangeMonitorCapability");
        }
        this.fileCapability = fileCapability;
        if (fileCapability != null) {
            Tracer.d(TAG, "mFileCapability is not null.");
        } else {
            Tracer.d(TAG, "mFileCapability is null.");
        }
        // The default config watches /sdcard; the longer constructor replaces this list
        // afterwards.
        watchPaths = ConfigParser.parseConfig(DEFAULT_CONFIG);
        scanDelayMs = 3000;
        pendingThreshold = 300;
    }

    /**
     * Reads the first byte of the file before it is scanned, so that newly
     * written bytes are flushed.
     *
     * @param path The file path
     */
    private void flushFile(String path) {
        File f = new File(path);
        // A missing file, or any read or close error, is ignored; queuePath still runs afterwards.
        if (f.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                in.read();
            } catch (Exception e) {
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        Tracer.d(TAG, "makeSureFlushed.");
    }

    /**
     * Queue the path to the pendingPaths list and submit the CachedScanThread.
     *
     * @param path The path to queue
     */
    private void queuePath(String path) {
        // Candidate paths are filtered out
        if (isFilteredPath(path)) {
            return;
        }

        // Only the add that finds the list empty starts a CachedScanThread. Later paths join that
        // batch until the thread clears the list, so at most one thread drains a batch.
        synchronized (pendingLock) {
            boolean shouldFlush = false;
            if (pendingPaths.size() == 0) {
                shouldFlush = true;
            }
            // A path already waiting is not added again, so repeated events for one file cause a
            // single scan.
            if (!pendingPaths.contains(path)) {
                pendingPaths.add(path);
            }

            if (shouldFlush) {
                scheduleScan();
            }
        }
    }

    /**
     * Filter out MMS log file.
     *
     * @param path String to check
     * @return {@code true} if the path needs to be filtered; {@code false} otherwise
     */
    private boolean isFilteredPath(String path) {
        // Case-insensitive match for names like mms.log or MMS12.LOG, with optional digits before
        // .log. A name such as mms.log.bak does not match.
        if (path.matches("^.*[Mm][Mm][Ss][0-9]*\\.[Ll][Oo][Gg]$")) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "filter out path: " + path);
            }
            return true;
        }
        return false;
    }

    /**
     * Submits the CachedScanThread to the BackgroundWorker
     */
    private void scheduleScan() {
        CachedScanThread cachedScan = new CachedScanThread();
        cachedScan.schedule();
    }

    @Override
    public void stop() {
        Tracer.d(TAG, "disable");
        synchronized (watchLock) {
            if (!enabled) {
                return;
            }
            // start sets enabled only after it has seen a non-null capability, so an enabled
            // scanner always has one here.
            final FileChangeMonitorCapability capability = fileCapability;
            if (capability.isSupported()) {
                Tracer.d(TAG, "remove all watches.");
                capability.removeAllWatches();
            }
            enabled = false;
        }
    }

    @Override
    public void start() {
        synchronized (watchLock) {
            if (enabled) {
                return;
            }
            final FileChangeMonitorCapability capability = fileCapability;
            // A null watch list, which the longer constructor can supply, leaves the scanner
            // disabled.
            if (capability == null || !capability.isSupported() || watchPaths == null) {
                Tracer.d(TAG, "can not enable");
                return;
            }
            Tracer.d(TAG, "try to enable");
            for (ConfigEntry entry : watchPaths) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "path: " + entry.getPath() + ", needMonitor: "
                            + entry.isWatched());
                }
                if (entry.isWatched()) {
                    capability.addWatch(entry.getPath(), this);
                }
            }
            enabled = true;
        }
    }

    @Override
    public void onFileCreated(String path) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, fileEventCount++ + " onFileCreated: " + path);
        }
        queuePath(path);
    }

    @Override
    public void onFileModified(String path) {
        Tracer.d(TAG, "onFileModified.");
        // Reads the file first so the scan sees the newly written bytes.
        flushFile(path);
        queuePath(path);
    }

    @Override
    public void onFileRemoved(String path) {
        Tracer.d(TAG, "onFileRemoved");
        // Removal events skip both the pending batch and the MMS log filter and go straight to the
        // scheduler.
        scanScheduler.scanObject(new FileScanObj(path), 0);
    }

    /**
     * Create the scanner
     *
     * @param context The application context
     * @param scanController The scan controller
     * @param paths The list of the paths
     * @param delayMs The delay time in Msec
     * @param threshold The size of theshold
     */
    public FileChangeScanner(Context context, ScanController scanController,
                             List<ConfigEntry> paths, int delayMs, int threshold) {
        // Runs the default setup, including the capability lookup, and then replaces the paths. A
        // delay or threshold of zero or less falls back to 3000 ms or 300.
        this(context, scanController);
        watchPaths = paths;
        scanDelayMs = delayMs > 0 ? delayMs : 3000;
        pendingThreshold = threshold > 0 ? threshold : 300;
    }

    /**
     * To scan cache paths.
     */
    class CachedScanThread extends TraceableRunnable {

        private int pendingCycles = 0;

        public CachedScanThread() {
            super("VSM", "oas_cache_scan");
        }

        public void schedule() {
            BackgroundWorker.submitPrior(this);
        }

        @Override
        public void run() {
            Tracer.d(TAG, "CachedScanThread launched.");
            while (true) {
                // Counted before each wait. With the 3000 ms default, 20 × 3000 = 60000 does not
                // exceed the limit, so the forced send happens on cycle 21, about 63 s in.
                pendingCycles++;
                int size = 0;
                synchronized (pendingLock) {
                    size = pendingPaths.size();
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                        Tracer.d(TAG, "wait 3 seconds. " + size);
                    }
                }
                synchronized (scanWaitLock) {
                    try {
                        scanWaitLock.wait(scanDelayMs);
                    } catch (Exception e) {
                        Tracer.d(TAG, "scan thread wait exception.");
                    }
                }
                synchronized (pendingLock) {
                    final int check = pendingPaths.size();
                    // Sends once paths stop arriving for one full delay, when the queue exceeds
                    // the threshold, or when the cycle limit is reached, so a steady stream of
                    // events cannot postpone the scan for ever.
                    if (check == size // no new files during the wait
                            || check > pendingThreshold // or too many files
                            || pendingCycles * scanDelayMs > 60000) // or above 60 seconds
                    {
                        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                            Tracer.d(TAG, "send oas file scan request. size: " + check);
                        }

                        // The enumerator gets a copy because the list is cleared on the next step.
                        final FileEnumerator enumerator =
                                new FileEnumerator(context, new ArrayList<String>(pendingPaths));

                        scanScheduler.registerEnumerator(getScannerName(), enumerator);

                        // Clearing under pendingLock means the next queued path finds an empty
                        // list and schedules a new thread.
                        pendingPaths.clear();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String getScannerName() {
        return "OasScanFile";
    }
}
