/*
 * Exposes the SDK device-scan interface by forwarding each call to the scan engine that
 * VirusScanManager returns under the key "sdk:DeviceScanMgr", looked up again on every call rather
 * than cached. Scan requests and task filters are converted into engine types through adapter
 * classes, and any task the engine returns is wrapped as a scan state. Observers registered for
 * manager-wide events are wrapped once and kept in a map, so unregistering can hand the engine the
 * same adapter it was given. When the engine cannot be obtained, each public method logs at error
 * level and returns null, false or nothing.
 */
package com.zenrivio.vsm.impl.manager;

import app.manager.ScanEngine;
import app.manager.ScanEngine.ScanTask2;
import app.manager.VirusScanManager;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.vsm.manager.VSMAVScanManager;
import com.zenrivio.vsm.impl.manager.adapter.devicescan.DeviceScanObserverAdapter;
import com.zenrivio.vsm.impl.manager.adapter.devicescan.ScanFilterAdapter;
import com.zenrivio.vsm.impl.manager.adapter.devicescan.ScanStateAdapter;
import com.zenrivio.vsm.impl.manager.adapter.devicescan.ScanStateConverter;
import com.zenrivio.vsm.impl.manager.adapter.devicescan.ScanTaskSpec;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DeviceScanManagerImpl implements VSMAVScanManager {
    /**
     * Application context, used for every engine lookup and for converting scan requests.
     */
    private Context context;
    /**
     * Maps each caller observer to the adapter registered with the engine; keyed by the observer's
     * equals and hashCode and not synchronized.
     */
    private Map<VSMAVScanManager.VSMAVScanObserver, DeviceScanObserverAdapter> observerMap;

    public DeviceScanManagerImpl(Context context) {
        // The context is dereferenced here, so a null context fails construction with a
        // NullPointerException.
        this.context = context.getApplicationContext();
        observerMap = new HashMap<>();
    }

    /**
     * Returns null when VirusScanManager has no instance; the cast throws ClassCastException if
     * the object under this key is not a ScanEngine.
     */
    private ScanEngine getDeviceScanMgr() {
        VirusScanManager infra = VirusScanManager.getInstance(context);
        if (infra != null) {
            return (ScanEngine) infra.getManager("sdk:DeviceScanMgr");
        }
        return null;
    }

    /**
     * Shared by startScan (now true) and queueScan (now false); returns null when the engine is
     * missing or returns no task.
     */
    private VSMAVScanState startOrQueueScan(boolean now, VSMAVScanRequest request, VSMAVScanObserver observer) {
        VSMAVScanState scanState  = null;
        ScanEngine dsm = getDeviceScanMgr();
        if (dsm == null) {
            return null;
        }
        String action = (now == true)? "startScan ": "queueScan ";
        ScanTaskSpec taskSpec = ScanStateConverter.toScanTaskSpec(context, request);
        // Per-scan adapters are never stored in observerMap, so they are independent of register
        // and unregister; a null observer reaches the engine as null.
        DeviceScanObserverAdapter scanObserver = (observer != null) ? new DeviceScanObserverAdapter(observer) : null;
        if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMDeviceScanMgrImpl", action + " is called");
        }
        // For example, queueScan passes now false, so the request goes to startBackgroundScan
        // instead of startScan.
        ScanTask2 scanTask = (now == true) ? dsm.startScan(taskSpec, scanObserver) : dsm.startBackgroundScan(taskSpec, scanObserver);
        if (scanTask != null) {
            scanState  = new ScanStateAdapter(scanTask);
        }
        if(Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.DEBUG)){
            Tracer.d("VSMDeviceScanMgrImpl", action + " return:" + scanState );
        }
        return scanState;
    }

    @Override
    public void cancelScan(VSMAVScanTaskFilter filter, boolean commit) {
        ScanEngine dsm = getDeviceScanMgr();
        if (dsm == null) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.ERROR)) {
                Tracer.e("VSMDeviceScanMgrImpl", "DeviceScan Mgr is null");
            }
            return;
        }
        if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMDeviceScanMgrImpl", "DeviceScan Mgr cancelling the device scan");
        }
        // The filter is always wrapped here, even when null, whereas getRunningScan passes null
        // through unwrapped.
        dsm.cancelScans(new ScanFilterAdapter(filter), commit);
    }

    @Override
    public Collection<VSMAVScanState> getRunningScan(VSMAVScanTaskFilter filter) {
        ScanEngine dsm = getDeviceScanMgr();
        if (dsm == null) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.ERROR)) {
                Tracer.e("VSMDeviceScanMgrImpl", "DeviceScan Mgr is null");
            }
            return null;
        }
        // A null filter reaches the engine as null; converting the engine's tasks into states is
        // left to ScanStateConverter.
        Collection<ScanTask2> sTasks = dsm.getActiveScans((filter != null) ? new ScanFilterAdapter(filter) : null);
        return ScanStateConverter.toScanStates(sTasks);
    }

    @Override
    public boolean isIdle() {
        ScanEngine dsm = getDeviceScanMgr();
        if (dsm == null) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.ERROR)) {
                Tracer.e("VSMDeviceScanMgrImpl", "DeviceScan Mgr is null");
            }
            // A missing engine is reported as not idle.
            return false;
        }
        return dsm.isIdle();
    }

    @Override
    public VSMAVScanState queueScan(VSMAVScanRequest request, VSMAVScanObserver observer) {
        ScanEngine dsm = getDeviceScanMgr();
        if (dsm == null) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.ERROR)) {
                Tracer.e("VSMDeviceScanMgrImpl", "DeviceScan Mgr is null");
            }
            return null;
        }
        return startOrQueueScan(false, request, observer);
    }

    @Override
    public void registerScanMgrObserver(VSMAVScanObserver observer) {
        ScanEngine dsm = getDeviceScanMgr();
        if (dsm == null) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.ERROR)) {
                Tracer.e("VSMDeviceScanMgrImpl", "DeviceScan Mgr is null");
            }
            return;
        }
        // Registering the same observer twice is a no-op, so each observer has at most one adapter
        // with the engine.
        if (observerMap.containsKey(observer)) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.DEBUG)) {
                Tracer.d("VSMDeviceScanMgrImpl", "DeviceScan Mgr observer already registered");
            }
            return;
        } else if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMDeviceScanMgrImpl", "DeviceScan Mgr regsitering the observer");
        }
        
        DeviceScanObserverAdapter scanObserver = new DeviceScanObserverAdapter(observer);
        // The adapter is added to the engine first and recorded in the map only afterwards.
        dsm.addScanListener(scanObserver);
        observerMap.put(observer, scanObserver);
    }

    @Override
    public VSMAVScanState startScan(VSMAVScanRequest request, VSMAVScanObserver observer) {
        ScanEngine dsm = getDeviceScanMgr();
        if (dsm == null) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.ERROR)) {
                Tracer.e("VSMDeviceScanMgrImpl", "DeviceScan Mgr is null");
            }
            return null;
        }
        return startOrQueueScan(true, request, observer);
    }

    @Override
    public void unregisterScanMgrObserver(VSMAVScanObserver observer) {
        ScanEngine dsm = getDeviceScanMgr();
        if (dsm == null) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.ERROR)) {
                Tracer.e("VSMDeviceScanMgrImpl", "DeviceScan Mgr is null");
            }
            return;
        }
        // Observers that were never registered are ignored apart from a debug log.
        if (!observerMap.containsKey(observer)) {
            if (Tracer.isLoggable("VSMDeviceScanMgrImpl", Log.DEBUG)) {
                Tracer.d("VSMDeviceScanMgrImpl", "DeviceScan Mgr observer not available");
            }
            return;
        }
        DeviceScanObserverAdapter scanObserver = observerMap.get(observer);
        if (null != scanObserver) {
            dsm.removeScanListener(scanObserver);
        }
        // The map entry is dropped even when the stored adapter was null and nothing was removed
        // from the engine.
        observerMap.remove(observer);
    }

}
