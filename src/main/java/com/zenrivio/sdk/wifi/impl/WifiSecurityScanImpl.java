/*
 * Implements WifiSecurityManager by running one-off scans as WifiScanTaskImpl jobs and by managing
 * a real-time mode. A scan wraps the scan objects in a task, attaches a cancel listener, and
 * submits the task to a private executor; cancelling a task removes it from that executor.
 * Real-time mode registers a WifiStateChangeListener broadcast receiver for Wi-Fi and related
 * actions and switches the ARP-table and neighbor-spoofing monitors on. disableRealTimeScan undoes
 * these steps. Enable and disable are synchronized, so replacing the receiver and switching the
 * monitors happen as one step.
 */
package com.zenrivio.sdk.wifi.impl;

import android.app.Notification;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.framework.GenericDelegable;
import com.zenrivio.sdk.wifi.ScanObserver;
import com.zenrivio.sdk.wifi.ScanStrategy;
import com.zenrivio.sdk.wifi.WifiScanTask;
import com.zenrivio.sdk.wifi.WifiSecurityManager;
import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;
import com.zenrivio.sdk.wifi.impl.monitor.ArpTableMonitor;
import com.zenrivio.sdk.wifi.impl.monitor.NeighborSpoofingMonitor;
import com.zenrivio.sdk.wifi.realtime.WifiStateChangeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The implementation of WifiSecurityManager.
 *
 * Scan requests are run as WifiScanTaskImpl on a private worker
 * executor; canceled tasks are removed from its queue.
 */
public final class WifiSecurityScanImpl extends GenericDelegable implements WifiSecurityManager {
    private final Context context;
    private final ThreadPoolExecutor executor;
    private WifiStateChangeListener stateChangeListener = null;

    public WifiSecurityScanImpl(@NonNull Context context) {
        super(context);
        // Holding the application context means the long-lived receiver registration and scan
        // tasks do not keep the caller's Activity alive.
        this.context = context.getApplicationContext();
        this.executor = BackgroundWorker.newPrivateExecutor(2, "WifiSecurityScanImpl");
    }

    @Override
    public String getName() {
        return "mfe.wifi";
    }

    /**
     * ThreadPoolExecutor.remove drops the task only if it is still queued; a task that is already
     * running is not interrupted here.
     */
    private final WifiScanTaskImpl.TaskCancelListener cancelListener = new WifiScanTaskImpl.TaskCancelListener() {
        @Override
        public void onTaskCanceled(WifiScanTaskImpl task) {
            if (task != null) {
                executor.remove(task);
            }
        }
    };

    @Override
    public WifiScanTask scan(ScanObject wifiObj, ScanStrategy scanStrategy, ScanObserver observer)
            throws IllegalArgumentException {
        // A null object gives a null task; otherwise it goes through the collection overload.
        if (wifiObj == null) {
            return null;
        }

        List<ScanObject> list = new ArrayList<ScanObject>();
        list.add(wifiObj);
        return scan(list, scanStrategy, observer);
    }

    @Override
    public WifiScanTask scan(Collection<ScanObject> wifiObjlist, ScanStrategy scanStrategy, ScanObserver observer)
            throws IllegalArgumentException {
        // Null or empty input starts nothing and returns null, so callers must handle a null task.
        if (wifiObjlist == null || wifiObjlist.size() == 0) {
            // No object to scan
            return null;
        }
        // Start to perform the scan

        WifiScanTaskImpl task = new WifiScanTaskImpl(context, wifiObjlist, scanStrategy, observer);
        // The cancel listener must be attached before execute, so that a cancel arriving right
        // after submission can still remove the task from the queue.
        task.setOnTaskCancelListener(cancelListener);
        executor.execute(task);
        return task;
    }

    @Override
    public void enableRealTimeScanService(ScanStrategy scanStrategy,
            ScanObserver scanObserver, int foregroundId,
            Notification notification) {
        enableRealTimeScan(scanStrategy, scanObserver);
    }

    @Override
    public void disableRealTimeScanService() {
        disableRealTimeScan();
    }

    @Override
    public synchronized void enableRealTimeScan(ScanStrategy scanStrategy, ScanObserver scanObserver) {
        // remove old listener
        if (stateChangeListener != null) {
            // The old receiver is unregistered before a new one is created, so repeated enable
            // calls never leave two receivers delivering the same events.
            stateChangeListener.unregister();
            context.unregisterReceiver(stateChangeListener);
        }

        stateChangeListener = new WifiStateChangeListener(scanStrategy, scanObserver);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Location-provider and scan-result actions are added only on O_MR1 and later; the custom
        // permission-granted action is added on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            filter.addAction(WifiUtils.ACTION_LOCATION_PERMISSION_GRANTED);
        }

        context.registerReceiver(stateChangeListener, filter);

        // Both monitors are obtained as per-context singletons and are switched on together with
        // the receiver.
        ArpTableMonitor.getInstance(context).setMonitorEnabled(true);
        NeighborSpoofingMonitor.getInstance(context).setMonitorEnabled(true);
    }

    @Override
    public synchronized void disableRealTimeScan() {
        if (stateChangeListener != null) {
            stateChangeListener.unregister();
            context.unregisterReceiver(stateChangeListener);
        }
        ArpTableMonitor.getInstance(context).setMonitorEnabled(false);
        NeighborSpoofingMonitor.getInstance(context).setMonitorEnabled(false);
        // Clearing the field lets a second disable call skip unregisterReceiver, which throws for
        // a receiver that is not registered.
        stateChangeListener = null;
    }
}
