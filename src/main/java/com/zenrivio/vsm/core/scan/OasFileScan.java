/*
 * Watches configured folders for file changes and batches the changed files into one real-time
 * scan request. enable() adds a watch on the file change capability for each monitored
 * WatchedPath, with this object as listener. Created and modified files pass a name filter and
 * enter pendingPaths, and the first path to enter an empty list starts a CachedScanThread. That
 * thread waits in scanDelayMillis steps while the list keeps growing, then sends a FileEnumerator
 * over a copy of the list to RealtimeScanMgr, clears the list and exits. pendingLock guards the
 * list, which is shared by the callback threads and the batching thread.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.util.Log;

import com.zenrivio.capability.CapabilityLookup;
import com.zenrivio.capability.file.FileChangeMonitorCapability;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.vsm.core.util.WatchedPath;
import com.zenrivio.vsm.core.util.WatchedPathList;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;

import java.util.ArrayList;
import java.util.List;

public class OasFileScan
        extends OasScanBase
        implements FileChangeMonitorCapability.FileChangeListener {
    
    public static String TAG = "OasFileScan";

    private int scanDelayMillis = 0;
    private int batchThreshold = 0;
    private List<WatchedPath> watchedPaths = null;
    private Object waitLock = new Object();
    private Object pendingLock = new Object();
    private List<String> pendingPaths = new ArrayList<String>();
    /**
     * Used only in the debug log line of onFileCreated, and incremented only when that log level
     * is enabled.
     */
    static int eventCount = 0;

    private FileChangeMonitorCapability fileCapability = null;

    class CachedScanThread extends Thread {

        /**
         * Counts wait rounds so that the total time spent collecting a batch can be capped at 60
         * seconds.
         */
        private int iterations = 0;
        private int currentSize = 0;
        private int lastSize = 0;

        @Override
        public void run() {

            Tracer.d(TAG, "CachedScanThread launched.");
            while (true) {

                iterations++;

                synchronized (pendingLock) {
                    // The size before the wait is compared with the size after it to tell whether
                    // files are still arriving.
                    lastSize = pendingPaths.size();
                }

                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "wait 3 seconds. " + lastSize);
                }

                // first wait for scanDelayMillis, if the size changes and is not above batchThreshold & not more than 60 seconds, then repeat the loop, else break and send the scan request

                synchronized (waitLock) {

                    try {
                        // Nothing in this class notifies waitLock, so each round normally lasts
                        // the full delay.
                        waitLock.wait(scanDelayMillis);
                    } catch (Exception e) {
                        Tracer.d(TAG, "scan thread wait exception.");
                    }
                } //synchronized(waitLock)

                synchronized (pendingLock) {

                    currentSize = pendingPaths.size();

                    // Waits again only if files arrived during this round, the batch holds at most
                    // batchThreshold paths and the time spent is at most 60 s. With 3000 ms and
                    // 300, a steady trickle passes while iterations*3000 <= 60000, so for 20
                    // rounds; in round 21, 63000 exceeds the cap and the batch is sent. A quiet
                    // round, or a 301st file, sends at once.
                    if (currentSize != lastSize && currentSize <= batchThreshold
                            && (iterations * scanDelayMillis) <= (60 * 1000)) {
                    } // keep waiting
                    else {
                        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                            Tracer.d(TAG, "send oas file scan request. size: " + currentSize);
                        }
                        
                        // The enumerator gets a copy, so clearing pendingPaths afterwards does not
                        // empty the list being scanned.
                        FileEnumerator fileEnumerator = new FileEnumerator(
                                mContext, new ArrayList<String>(pendingPaths));
                        mOasMgr.scan(getType(), fileEnumerator);

                        // The list is cleared under the lock before the thread exits, so the next
                        // queued file finds an empty list and starts a fresh thread.
                        pendingPaths.clear();
                        break; // ready for the caching thread to exit
                    } // else
                    
                } //synchronized(pendingLock)
                
            } // while (true)
            
        } //run
        
    } // class CachedScanThread

    private void startCachedScan() {

        CachedScanThread scanThread = new CachedScanThread();
        scanThread.start();
    }

    private void queuePendingFile(String path) {

        // Filtered paths are dropped before the lock is taken.
        if (isFilteredPath(path) == false) {
            synchronized (pendingLock) {
                boolean isQueueEmpty = false;
                if (pendingPaths.size() == 0) {
                    isQueueEmpty = true;
                }
                // A path already waiting is not added twice, so repeated modify events on one file
                // give one scan entry.
                if (pendingPaths.contains(path) == false)
                    pendingPaths.add(path);

                // Start the caching thread only for the first file in the pending paths
                if (isQueueEmpty == true) {
                    startCachedScan();
                }
            } //synchronized(pendingLock)
            
        }// (isFilteredPath == false)
    }

    private boolean isFilteredPath(String path) {
        boolean bFiltered = false;

        // Skip MMS log files (mms*.log, case-insensitive)
        if (path.matches("^.*[Mm][Mm][Ss][0-9]*\\.[Ll][Oo][Gg]$")) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "filter out path: " + path);
            }
            bFiltered = true;
        }

        return bFiltered;
    }

    public OasFileScan(Context context, RealtimeScanMgr oasMgr,
            List<WatchedPath> watchedPaths,
            int scanDelayMillis, int batchThreshold) {
        this(context, oasMgr);		// By default subscribe to /sdcard root folder
        
        this.watchedPaths = watchedPaths;
        this.scanDelayMillis = scanDelayMillis;
        this.batchThreshold = batchThreshold;
        
        //If the delay is invalid set it to default 3 seconds
        if (scanDelayMillis <= 0) {
            this.scanDelayMillis = 3000;
        } 
        
        //If the threshold is invalid set it to default
        if (batchThreshold <= 0) {
            this.batchThreshold = 300;
        } 
    }

    public OasFileScan(Context context,RealtimeScanMgr oasMgr) {
        super(context, oasMgr);

        CapabilityLookup capabilityLookup = new CapabilityLookup(mContext);
        // The capability may come back null; enable() checks for that and then adds no watches.
        fileCapability = (FileChangeMonitorCapability) capabilityLookup
                .getCapability("mfe:FileChangeMonitorCapability");

        if (null != fileCapability) {
            Tracer.d(TAG, "mFileCapability is not null.");
        } else {
            Tracer.d(TAG, "mFileCapability is null.");
        } 
        
        String filesList = "{\"values\":[{\"path\":\"/sdcard\",\"isWatched\":true}]}"; 
        // The default list has a single /sdcard entry marked as watched.
        watchedPaths = WatchedPathList.parse(filesList);
        
        scanDelayMillis = 3000; // 3 seconds delay as default
        batchThreshold = 300; // 300 as default batch threshold
    }

    @Override
    public void destroy() {
        disable();
    }

    @Override
    public void disable() {
        Tracer.d(TAG, "disable");
        // Watches are removed only if the scanner was enabled and the capability reports
        // available; once enabled, the flag is cleared in either case.
        if (mEnabled) {
            if (fileCapability.isAvailable()) {
                Tracer.d(TAG, "remove all watches.");
                fileCapability.removeAllWatches();
            }

            mEnabled = false;
        }
    }

    @Override
    public void enable() {
        if (!mEnabled) {

            // mEnabled is set only when the capability exists and is available and a watch list is
            // present, so a failed enable leaves the flag false and can be tried again.
            if( (null!=fileCapability) && fileCapability.isAvailable() && (null!=watchedPaths) ) {
            	
            	 Tracer.d(TAG, "try to enable");

                for (WatchedPath watchedPath : watchedPaths) {
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                        Tracer.d(TAG, "path: " + watchedPath.getPath() + ", needMonitor: "
                                + watchedPath.isMonitored());
                    }

                    // Paths marked as not monitored stay in the list but get no watch.
                    if (watchedPath.isMonitored()) {
                        fileCapability.addWatch(watchedPath.getPath(), this);
                    }
                } //for
      
                 mEnabled = true;
                 
            } //if fileCapability 
            else {
            	Tracer.d(TAG, "can not enable");
            }

        } //if mEnabled
        
    } //enable

    @Override
    public String getType() {
        return "OasScanFile";
    }

    public void onFileCreated(String path) {

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, eventCount++ + " onFileCreated: " + path);
        }

        queuePendingFile(path);

    } //onFileCreated

    @Override
    public void onFileModified(String path) {
        Tracer.d(TAG, "onFileModified.");

        queuePendingFile(path);

    } //onFileModified

    /**
     * Unlike create and modify events, a removal skips the filter and the pending queue and goes
     * straight to the manager.
     */
    public void onFileRemoved(String path) {
        Tracer.d(TAG, "onFileRemoved");

        // A removed file is reported to OasMgr as clean.
        mOasMgr.reportClean(new FileScanObj(path), 0);

    } //onFileRemoved

    
} //public class
