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

    void registerScanListener(DeviceScanListener listener);

    void unregisterScanListener(DeviceScanListener listener);
}
