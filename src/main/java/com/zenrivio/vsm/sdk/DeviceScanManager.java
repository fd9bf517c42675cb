package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;

import java.util.List;

/**
 * The device scan manager as the screens follow it: listeners hear each scan session start, scan
 * its objects, find results, progress and complete.
 */
public interface DeviceScanManager {

    /** One running scan. */
    interface ScanSession {
    }

    interface DeviceScanListener {
        void onStarted(ScanSession scanSession);

        void onCompleted(ScanSession scanSession);

        void onScanning(ScanSession scanSession, ScanObj sobj);

        void onResult(ScanSession scanSession, ScanResult result);

        void onProgress(ScanSession scanSession, int progress, List<ScanResult> results);

        void onScanned(ScanSession scanSession, ScanObj sobj, int subThreatCount);
    }

    /**
     * One running scan as its listeners see it; the trigger names the kind of scan, the request is
     * what it was started with, the progress report holds its statistics so far.
     */
    interface ScanTask {
        Object getTrigger();

        DeviceScanMgr.DeviceScanRequest getRequest();

        ProgressReport getProgressReport();
    }

    interface ScanListener {
        void onScanStarted(ScanTask task);

        void onScanStopped(ScanTask task);

        void onFinish(ScanTask task, int reason, List<ScanResult> result);

        void onScanObject(ScanTask task, ScanObj so);

        void onScanResult(ScanTask task, ScanResult result);

        void onScanObjectResult(ScanTask task, ScanObj so, int result);

        /** The content types whose objects the listener is not told of; null: none. */
        default List<String> getExcludedItems() {
            return null;
        }
    }

    /** A device scan to start: what the engine runs, and the scan it is (its name). */
    class ScanRequest {
        public final DeviceScanMgr.DeviceScanRequest request;
        public final com.zenrivio.vsm.core.scan.ScanTask scan;

        public ScanRequest(DeviceScanMgr.DeviceScanRequest request, com.zenrivio.vsm.core.scan.ScanTask scan) {
            this.request = request;
            this.scan = scan;
        }
    }

    /** A scan that runs now. */
    interface RunningScan {
        /** The scan it is (a core ScanTask), or null when not started through a ScanRequest. */
        Object getScan();
    }

    ScanTask startScan(ScanRequest request, ScanListener listener);

    /**
     * Cancels the waiting scans the filter selects (all with a null filter), and with stopActive
     * the running ones too.
     */
    void cancelAllScans(DeviceScanMgr.DeviceScanTaskFilter filter, boolean stopActive);

    /** The first scan that runs now, or null. */
    RunningScan getRunningScan();

    void registerScanListener(DeviceScanListener listener);

    void unregisterScanListener(DeviceScanListener listener);

    void addListener(ScanListener listener);

    void removeListener(ScanListener listener);
}
