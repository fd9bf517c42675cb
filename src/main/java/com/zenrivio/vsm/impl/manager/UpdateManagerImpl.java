/*
 * Adapts the SDK update manager interface onto an internal UpdateManager, which is looked up from
 * the VirusScanManager singleton on every call. Most methods return null, false or nothing
 * silently when that manager is missing; only update logs an error. Version queries delegate
 * directly, and running tasks are wrapped in UpdateStateAdapter. Observers registered for the long
 * term are kept in a map of adapters. The update method builds its request from stored preference
 * values and wraps its own one-off observer.
 */
package com.zenrivio.vsm.impl.manager;

import app.manager.UpdateManager;
import app.manager.VirusScanManager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.vsm.impl.update.adapter.UpdateObserverAdapter;
import com.zenrivio.vsm.impl.update.adapter.UpdateRequestAdapter;
import com.zenrivio.vsm.impl.update.adapter.UpdateStateAdapter;

import java.util.HashMap;
import java.util.Map;

public class UpdateManagerImpl implements VSMUpdateManager {
    private Context appContext;
    /**
     * Holds adapters only for observers added through registerUpdateObserver; the observer passed
     * to update is wrapped separately and never stored here.
     */
    private Map<VSMUpdateObserver, UpdateObserverAdapter> updateObserverMap;

    public UpdateManagerImpl(Context context) {
        appContext = context.getApplicationContext();
        updateObserverMap = new HashMap<>();
    }

    /**
     * Returns null when getInstance returns null; otherwise casts whatever is registered under the
     * key, throwing ClassCastException for another type.
     */
    private UpdateManager getUpdateMgr() {
        UpdateManager updateManager = null;
        VirusScanManager manager = VirusScanManager.getInstance(appContext);
        if (null != manager) {
            updateManager = (UpdateManager)  manager.getManager("sdk:McsUpdateMgr");
        }
        return updateManager;
    }

    @Override
    public void cancelUpdate() {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            return;
        }
        // The filter accepts every task whatever the flag, so cancelMatching is asked to cancel
        // every task it holds, with true passed as its second argument.
        UpdateManager.UpdateFilter filter = new UpdateManager.UpdateFilter() {
            @Override
            public boolean accept(UpdateManager.UpdateTask2 updateTask, boolean reportstatus) {
                return true;
            }
        };
        updateManager.cancelMatching(filter, true);
    }

    @Override
    public String getDATVersion() {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            return null;
        }
        return updateManager.getDATVersion();
    }

    @Override
    public String getEngineVersion() {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            return null;
        }
        return updateManager.getEngineVersion();
    }

    @Override
    public VSMUpdateState getRunningUpdateState() {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            return null;
        }
        // A new adapter wraps the current task on each call; the result is null when no task is
        // running or no manager exists.
        UpdateManager.UpdateTask2 task2 = updateManager.getCurrentTask();
        if (null != task2) {
            return new UpdateStateAdapter(task2);
        }
        return null;
    }

    @Override
    public String getUnifiedVersion() {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            return null;
        }
        return updateManager.getUnifiedVersion();
    }

    @Override
    public boolean isProgress() {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            return false;
        }
        // True exactly when the manager reports a current task, the same check
        // getRunningUpdateState uses.
        return null != updateManager.getCurrentTask();
    }

    @Override
    public void registerUpdateObserver(VSMUpdateObserver observer) {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            return;
        }
        // Duplicate registration is skipped; the callback is added to the manager before the map
        // entry is stored.
        if (!updateObserverMap.containsKey(observer)) {
            UpdateObserverAdapter updateObserverAdapter = new UpdateObserverAdapter(observer);
            updateManager.addUpdateCallback(updateObserverAdapter);
            updateObserverMap.put(observer, updateObserverAdapter);
        }
    }

    @Override
    public void unregisterUpdateObserver(VSMUpdateObserver observer) {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            return;
        }
        // The null check guards only the removal call; once the observer is known, its map entry
        // is dropped either way.
        if (updateObserverMap.containsKey(observer)) {
            UpdateObserverAdapter updateObserverAdapter = updateObserverMap.get(observer);
            if (updateObserverAdapter != null) {
                updateManager.removeUpdateCallback(updateObserverAdapter);
            }
            updateObserverMap.remove(observer);
        }
    }

    @Override
    public VSMUpdateState update(@Nullable VSMUpdateRequest updateRequest, VSMUpdateObserver observer) {
        UpdateManager updateManager = getUpdateMgr();
        if (null == updateManager) {
            if (Tracer.isLoggable("VSMUpdateMgrImpl", Log.ERROR)) {
                Tracer.e("VSMUpdateMgrImpl", "Update Mgr is null");
            }
            return null;
        }
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(appContext);
        boolean downgrade = false;
        int timeout = 0;
        // A null request leaves downgrade off and the timeout at 0, and the null request itself is
        // still passed into the adapter.
        if (null != updateRequest) {
            downgrade = updateRequest.isAllowDowngrade();
            timeout = updateRequest.getMcsUpdateConnectTimeOut();
        }

        // The server URLs and the peg number are read from stored preferences on every update; the
        // two null arguments and the constant 2 are passed as they stand.
        UpdateRequestAdapter request = new UpdateRequestAdapter(updateRequest, 2,
                preferenceHelper.getString("mcs.uv_dat_url"),
                preferenceHelper.getString("mcs.ml_dat_url"), null,
                preferenceHelper.getString("mcs.peg_number"),
                null, downgrade, timeout);

        UpdateObserverAdapter updateObserverAdapter = null;
        if (null != observer) {
            // This adapter is never added to updateObserverMap, so unregisterUpdateObserver cannot
            // remove it; it is handed only to startUpdate.
            updateObserverAdapter = new UpdateObserverAdapter(observer);
        }

        if (Tracer.isLoggable("VSMUpdateMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMUpdateMgrImpl", "Starting the Update Operation");
        }

        UpdateManager.UpdateTask2 updateTask2 = updateManager.startUpdate(request, updateObserverAdapter);
        if (Tracer.isLoggable("VSMUpdateMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMUpdateMgrImpl", "Returning VSM Update task :" + updateTask2);
        }

        VSMUpdateState state = null;
        // Null is returned when startUpdate returns no task; otherwise the caller gets a state
        // wrapper over that task.
        if (null != updateTask2) {
            state = new UpdateStateAdapter(updateTask2);
        }
        return state;
    }
}
