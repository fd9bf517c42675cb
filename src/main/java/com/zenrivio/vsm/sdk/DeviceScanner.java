package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;

import java.util.List;

/**
 * Device scans as their observers follow them: each scan's start, the objects it scans, the
 * threats it finds, its progress and its end with the engine's code (6 done, 4 cancelled, 5
 * failed or stopped).
 */
public interface DeviceScanner {

    interface ScanTask extends DeviceScanManager.ScanTask {
    }

    interface ScanObserver {
        void onObjectScanning(ScanTask task, ScanObj obj);

        void onObjectScanned(ScanTask task, ScanObj obj, int result);

        void onThreatDetected(ScanTask task, ScanResult detected);

        /** The content types the observer follows; null for all. */
        List<String> getObservedTypes();

        void onScanUpdated(ScanTask task);

        void onScanStarted(ScanTask task);

        void onScanFinished(ScanTask task, int code, List<ScanResult> result);
    }
}
