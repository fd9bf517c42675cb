package com.zenrivio.vsm.sdk;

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

    /** One running scan as its listeners see it; the trigger names the kind of scan. */
    interface ScanTask {
        Object getTrigger();
    }

    interface ScanListener {
        void onScanStarted(ScanTask task);

        void onScanStopped(ScanTask task);

        void onFinish(ScanTask task, int reason, List<ScanResult> result);

        void onScanObject(ScanTask task, ScanObj so);

        void onScanResult(ScanTask task, ScanResult result);

        void onScanObjectResult(ScanTask task, ScanObj so, int result);
    }

    void registerScanListener(DeviceScanListener listener);

    void unregisterScanListener(DeviceScanListener listener);

    void addListener(ScanListener listener);

    void removeListener(ScanListener listener);
}
