/*
 * Drives the manual full device scan and relays its events to one observer, normally the screen
 * showing it. connect registers one listener with the SDK's device scan manager. startFullScan
 * builds a request from the stored scan settings and starts it. The listener turns the manager's
 * start, fail, per-object and finish callbacks into ScanObserver calls. The observer can be
 * swapped or cleared at any time; events that arrive with no observer set are dropped.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.SdkManager;

import java.util.List;

/**
 * Runs the manual full device scan through the device scan manager and tells one observer (the
 * screen showing it) of its progress and end.
 */
public final class ScanController {
    private static ScanController instance;

    private final Context context;
    /**
     * Volatile because scan callbacks may run on another thread. Each callback copies it to a
     * local once, so a concurrent setObserver(null) cannot clear it between the null check and the
     * call.
     */
    private volatile ScanObserver observer;
    private boolean connected;

    private final DeviceScanMgr.DeviceScanMgrObserver scanListener = new DeviceScanMgr.DeviceScanMgrObserver() {
        public void onStart(DeviceScanMgr.DeviceScanTask task) {
            ScanObserver o = observer;
            if (o != null) {
                o.onScanStatus(scanType(task), "started");
            }
        }

        public void onFail(DeviceScanMgr.DeviceScanTask task) {
            ScanObserver o = observer;
            if (o != null) {
                o.onScanStatus(scanType(task), "failed");
            }
        }

        public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj) {
            // A found threat and a clean object both only move the progress bar; neither is
            // reported on its own.
            reportProgress(task);
        }

        public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int engineMask) {
            reportProgress(task);
        }

        public void onFinish(DeviceScanMgr.DeviceScanTask task, int totalScannedObjs, List<InfectedObj> infectedObjs) {
            ScanObserver o = observer;
            if (o != null) {
                o.onFullScanFinished();
            }
        }
    };

    private ScanController(Context context) {
        this.context = context;
    }

    public static synchronized ScanController getInstance(Context context) {
        // A caller with a different application context gets a fresh instance, and the constructor
        // is always handed the application context, never an activity.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ScanController(context.getApplicationContext());
        }
        return instance;
    }

    public void setObserver(ScanObserver observer) {
        this.observer = observer;
    }

    /** Listens to the device scans (once). */
    public synchronized void connect() {
        DeviceScanMgr dsm = manager();
        // connected stays false when the manager is unavailable, so a later connect can still
        // register; once it is set, further calls do nothing.
        if (!connected && dsm != null) {
            dsm.registerDeviceScanMgrObserver(scanListener);
            connected = true;
        }
    }

    /** Starts a manual scan of the device with the scan settings. */
    public void startFullScan() {
        DeviceScanMgr dsm = manager();
        // With no manager, nothing starts and no observer call reports it.
        if (dsm != null) {
            ConfigStore.ScanSettings settings = ConfigStore.getInstance(context).getScanSettings();
            dsm.startDeviceScan(ScanLauncher.buildRequest(context, "DeviceScanManual", settings), null);
        }
    }

    private void reportProgress(DeviceScanMgr.DeviceScanTask task) {
        ScanObserver o = observer;
        ProgressReport report = task.getProgressReport();
        if (o != null && report != null) {
            // percent is a fraction; 0.427 becomes 42 because the cast truncates.
            o.onScanProgress((int) (report.percent * 100.0f));
        }
    }

    private static String scanType(DeviceScanMgr.DeviceScanTask task) {
        // Null when the task's request is not a VsmScanRequest.
        return task.getRequest() instanceof VsmScanRequest ? ((VsmScanRequest) task.getRequest()).scanType : null;
    }

    private DeviceScanMgr manager() {
        return (DeviceScanMgr) SdkManager.getInstance(context).getService("sdk:DeviceScanMgr");
    }
}
