package com.zenrivio.vsm.sdk.impl;

import android.content.Context;

import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.DeviceScanner;
import com.zenrivio.vsm.sdk.SdkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells device scan observers of every scan the device scan manager runs. It listens to the
 * manager while it has observers.
 */
public final class DeviceScanMonitor implements DeviceScanManager.ScanListener {
    private static DeviceScanMonitor instance;
    private final Context context;
    private final List<DeviceScanner.ScanObserver> observers = new CopyOnWriteArrayList<DeviceScanner.ScanObserver>();

    private DeviceScanMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceScanMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceScanMonitor(context);
        }
        return instance;
    }

    private DeviceScanManager manager() {
        Object mgr = SdkManager.getInstance(context).getService("sdk:DeviceScanMgr");
        return mgr instanceof DeviceScanManager ? (DeviceScanManager) mgr : null;
    }

    public synchronized void addObserver(DeviceScanner.ScanObserver observer) {
        if (observer == null || observers.contains(observer)) {
            return;
        }
        observers.add(observer);
        DeviceScanManager mgr = manager();
        if (observers.size() == 1 && mgr != null) {
            mgr.addListener(this);
        }
    }

    public synchronized void removeObserver(DeviceScanner.ScanObserver observer) {
        if (observers.remove(observer) && observers.isEmpty()) {
            DeviceScanManager mgr = manager();
            if (mgr != null) {
                mgr.removeListener(this);
            }
        }
    }

    private static DeviceScanner.ScanTask scannerTask(DeviceScanManager.ScanTask task) {
        return task instanceof DeviceScanner.ScanTask ? (DeviceScanner.ScanTask) task : null;
    }

    @Override
    public void onScanStarted(DeviceScanManager.ScanTask task) {
        for (DeviceScanner.ScanObserver o : observers) {
            o.onScanStarted(scannerTask(task));
        }
    }

    @Override
    public void onScanStopped(DeviceScanManager.ScanTask task) {
        for (DeviceScanner.ScanObserver o : observers) {
            o.onScanFinished(scannerTask(task), 5, new ArrayList<ScanResult>());
        }
    }

    @Override
    public void onFinish(DeviceScanManager.ScanTask task, int reason, List<ScanResult> result) {
        for (DeviceScanner.ScanObserver o : observers) {
            o.onScanFinished(scannerTask(task), reason, result);
        }
    }

    @Override
    public void onScanObject(DeviceScanManager.ScanTask task, ScanObj so) {
        for (DeviceScanner.ScanObserver o : observers) {
            o.onObjectScanning(scannerTask(task), so);
        }
    }

    @Override
    public void onScanResult(DeviceScanManager.ScanTask task, ScanResult result) {
        for (DeviceScanner.ScanObserver o : observers) {
            o.onThreatDetected(scannerTask(task), result);
            o.onScanUpdated(scannerTask(task));
        }
    }

    @Override
    public void onScanObjectResult(DeviceScanManager.ScanTask task, ScanObj so, int result) {
        for (DeviceScanner.ScanObserver o : observers) {
            o.onObjectScanned(scannerTask(task), so, result);
            o.onScanUpdated(scannerTask(task));
        }
    }
}
