/*
 * Adapts the SDK trusted-object manager interface onto an internal TrustedAppsStore, which is
 * looked up from the VirusScanManager singleton on every call. Each method logs and returns false,
 * null or nothing when the store is missing; otherwise it delegates to the store. Trusted objects
 * are converted through TrustedObjectConverter in both directions. Change observers are wrapped in
 * adapters kept in a map, so the same adapter can be removed later.
 */
package com.zenrivio.vsm.impl.manager;

import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.vsm.manager.VSMTrustedThreatManager;
import com.zenrivio.vsm.impl.trusted.adapter.TrustedChangeObserverAdapter;
import com.zenrivio.vsm.impl.trusted.adapter.TrustedObjectConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrustedThreatManagerImpl implements VSMTrustedThreatManager {
    private Context appContext;
    /**
     * Maps each SDK observer to the adapter registered with the store, so unregistering passes
     * back the exact instance that was added.
     */
    private Map<VSMTrustedChangeObserver, TrustedChangeObserverAdapter> trustedObserverMap;

    public TrustedThreatManagerImpl(Context context){
        appContext = context.getApplicationContext();
        trustedObserverMap = new HashMap<>();
    }

    /**
     * Fetched fresh on each call; returns null when getInstance returns null, and the cast throws
     * ClassCastException if the object under the key is not a TrustedAppsStore.
     */
    private TrustedAppsStore getTrustedThreatMgr() {
        TrustedAppsStore controller = null;
        VirusScanManager manager = VirusScanManager.getInstance(appContext);
        if (null != manager) {
            controller = (TrustedAppsStore) manager.getManager("sdk:TrustedThreatMgr");
        }
        return controller;
    }

    @Override
    public boolean add(VSMTrustedObject threat) {
        TrustedAppsStore trustedStore = getTrustedThreatMgr();
        // Logs under the same tag as the threat manager, with a message that names the trusted
        // manager.
        if (null == trustedStore) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Trusted Threat Mgr is null");
            }
            return false;
        }
        // The SDK object is converted to the store's internal form before it is added; the store's
        // result is returned, or false when there is no store.
        return trustedStore.addTrustedApp(TrustedObjectConverter.toInternalObject(threat));
    }

    @Override
    public void clearData() {
        TrustedAppsStore trustedStore = getTrustedThreatMgr();
        if (null == trustedStore) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Trusted Threat Mgr is null");
            }
            return;
        }
        trustedStore.clearData();
    }

    @Override
    public boolean delete(String id) {
        TrustedAppsStore trustedStore = getTrustedThreatMgr();
        if (null == trustedStore) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Trusted Threat Mgr is null");
            }
            return false;
        }
        // The id is passed as given, whereas the threat manager converts ids before using them.
        return trustedStore.delete(id);
    }

    @Override
    public List<VSMTrustedObject> getAllTrusted() {
        TrustedAppsStore trustedStore = getTrustedThreatMgr();
        if (null == trustedStore) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Trusted Threat Mgr is null");
            }
            // Null means the store is missing; otherwise the store's list is converted back to SDK
            // objects.
            return null;
        }
        return TrustedObjectConverter.toVsmObjects(trustedStore.getAllTrusted());
    }

    @Override
    public boolean isTrusted(String id) {
        TrustedAppsStore trustedStore = getTrustedThreatMgr();
        if (null == trustedStore) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Trusted Threat Mgr is null");
            }
            return false;
        }
        return trustedStore.isTrusted(id);
    }

    @Override
    public void registerTrustedChangeObserver(VSMTrustedChangeObserver observer) {
        TrustedAppsStore trustedStore = getTrustedThreatMgr();
        if (null == trustedStore) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Trusted Threat Mgr is null");
            }
            return;
        }
        // Registering the same observer twice adds only one listener; when there is no store,
        // nothing is recorded.
        if (!trustedObserverMap.containsKey(observer)) {
            TrustedChangeObserverAdapter changeObserverAdapter = new TrustedChangeObserverAdapter(observer);
            trustedObserverMap.put(observer, changeObserverAdapter);
            trustedStore.addListener(changeObserverAdapter);
        }
    }

    @Override
    public void unregisterTrustedChangeObserver(VSMTrustedChangeObserver observer) {
        TrustedAppsStore trustedStore = getTrustedThreatMgr();
        if (null == trustedStore) {
            if (Tracer.isLoggable("VSMThreatMgrImpl", Log.ERROR)) {
                Tracer.e("VSMThreatMgrImpl", "VSM Trusted Threat Mgr is null");
            }
            return;
        }
        TrustedChangeObserverAdapter trustedChangeObserverAdapter;
        // Observers never registered here have no adapter and are ignored; the listener is removed
        // from the store before its map entry is dropped.
        if ((null != (trustedChangeObserverAdapter = trustedObserverMap.get(observer)))) {
            trustedStore.removeListener(trustedChangeObserverAdapter);
            trustedObserverMap.remove(observer);
        }
    }

}
