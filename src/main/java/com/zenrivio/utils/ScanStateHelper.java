package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.SdkManager;

import app.manager.VirusScanManager;

import java.util.List;

/**
 * The state of the on-demand scan that the summaries show: -1 no scan yet, 0 the last scan
 * finished, 1 a scan is running, 2 the last scan was canceled or failed. The end of each scan
 * (and the date and type of a finished one) is kept in the scan configuration's SCAN section.
 */
public final class ScanStateHelper {
    private static ScanStateHelper instance;
    private final Context context;

    private final DeviceScanMgr.DeviceScanMgrObserver observer = new DeviceScanMgr.DeviceScanMgrObserver() {
        public void onStart(DeviceScanMgr.DeviceScanTask task) {
        }

        public void onFail(DeviceScanMgr.DeviceScanTask task) {
            ConfigStore.getInstance(context).setValue("SCAN", "LastScanState", "2");
        }

        public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj obj) {
        }

        public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj obj, int engineMask) {
        }

        public void onFinish(DeviceScanMgr.DeviceScanTask task, int totalScannedObjs, List<InfectedObj> infectedObjs) {
            ConfigStore store = ConfigStore.getInstance(context);
            store.setValue("SCAN", "LastScanDate", Long.toString(System.currentTimeMillis()));
            store.setValue("SCAN", "LastScanType", Integer.toString(store.getInt("SETTINGS", "OdsType", 1)));
            store.setValue("SCAN", "LastScanState", "0");
        }
    };

    private ScanStateHelper(Context context) {
        this.context = context;
        DeviceScanMgr dsm = manager();
        if (dsm != null) {
            dsm.registerDeviceScanMgrObserver(observer);
        }
    }

    public static synchronized ScanStateHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ScanStateHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DeviceScanMgr manager() {
        return (DeviceScanMgr) SdkManager.getInstance(context).getManager("sdk:DeviceScanMgr");
    }

    /** The scan feature is on (licensed). */
    public boolean isEnabled() {
        return VirusScanManager.getInstance(context).isEnabled();
    }

    /** A scan runs, or the end of one is kept. */
    public boolean hasScanState() {
        return ScanLauncher.getCurrentScan(context) != null
                || ConfigStore.getInstance(context).getValue("SCAN", "LastScanState") != null;
    }

    public int getScanState() {
        if (ScanLauncher.getCurrentScan(context) != null) {
            return 1;
        }
        return ConfigStore.getInstance(context).getInt("SCAN", "LastScanState", -1);
    }
}
