/*
 * Bridges the SDK real-time scan interface to the ScanController that VirusScanManager returns
 * under "sdk:RealtimeScanMgr", keeping its scanner registry pointed at a RealtimeStrategy and
 * passing on a CAVE flag derived from two preferences. Construction registers this instance as a
 * preference listener and as the OasLauncher result listener, then applies the strategy. enable
 * and disable flip preference keys and ask OasLauncher to re-check; enable and setStrategy also
 * re-apply the strategy, and a change to either CAVE key refreshes the flag. Threats from
 * pre-install scans reach observers through direct calls, while other events reach them through
 * adapters added to the controller.
 */
package com.zenrivio.vsm.impl.manager;

import app.manager.ScanController;
import app.manager.ScanController.ScannerRegistry;
import app.manager.VirusScanManager;
import app.scan.oas.AppPreInstallScanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.sdk.vsm.manager.VSMRealTimeScanManager;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.vsm.impl.PropertiesImpl;
import com.zenrivio.vsm.impl.manager.adapter.realtime.RealTimeConfigHelper;
import com.zenrivio.vsm.impl.manager.adapter.realtime.RealTimeObserverAdapter;
import com.zenrivio.vsm.impl.realtime.BaseOasScanStrategy;
import com.zenrivio.vsm.impl.realtime.OasLauncher;
import com.zenrivio.vsm.impl.realtime.strategy.RealtimeStrategy;
import com.zenrivio.vsm.impl.scan.ThreatAdapter;

import java.util.HashMap;
import java.util.Map;

public class RealTimeScanManagerImpl implements VSMRealTimeScanManager, AppPreInstallScanner.PreInstallListener, PropertiesImpl.PropertyListener {
    private final Context context;
    /**
     * Maps each caller observer to its adapter on the controller; notifyThreatDetected uses only
     * the keys.
     */
    private final Map<VSMRealTimeScanObserver, RealTimeObserverAdapter> observerMap;
    private final PreferenceHelper properties;
    /**
     * One RealtimeStrategy instance for the manager's lifetime; setStrategy and restoreDefaults
     * change its inner strategy rather than replacing it.
     */
    private final RealtimeStrategy strategyHolder;
    /**
     * May be null at construction, in which case no result listener is set.
     */
    private final OasLauncher scanSettings;

    public RealTimeScanManagerImpl(Context context) {
        this.context = context.getApplicationContext();
        observerMap = new HashMap<>();
        properties = PreferenceHelper.getInstance(this.context);
        properties.addPropertyListener(this);
        strategyHolder = new RealtimeStrategy(this.context);
        scanSettings = OasLauncher.getInstance(this.context);
        if (scanSettings != null) {
            scanSettings.setResultListener(this);
        }

        // Runs last because applyStrategy reads strategyHolder and, through refreshCaveProperties,
        // properties.
        applyStrategy();
    }

    /**
     * Installs strategyHolder only when the current registry is not already a RealtimeStrategy, so
     * an existing one is kept; the CAVE flag is refreshed either way.
     */
    private void applyStrategy() {
        ScanController ctrl = getRealtimeScanMgr();
        ScannerRegistry present = ctrl.getScannerRegistry();
        if (Tracer.isLoggable("VSMRTSMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMRTSMgrImpl", "Setting strategy present:" + present + ", new:" + strategyHolder);
        }

        if (!(present instanceof RealtimeStrategy)) {
            ctrl.setScannerRegistry(strategyHolder);
        }
        refreshCaveProperties();
    }

    private void notifyThreatDetected(InfectedObj inf) {
        if (Tracer.isLoggable("VSMRTSMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMRTSMgrImpl", "Notifying thteat detected for pre install app");
        }
        
        // Each observer gets its own ThreatAdapter around the same infected object.
        for (Map.Entry<VSMRealTimeScanObserver, RealTimeObserverAdapter> entry : observerMap.entrySet()) {
            entry.getKey().onThreatDetected(new ThreatAdapter(inf));
        }
    }

    private ScanController getRealtimeScanMgr() {
        VirusScanManager infra = VirusScanManager.getInstance(context);
        if (infra != null) {
            return (ScanController) infra.getManager("sdk:RealtimeScanMgr");
        }
        return null;
    }

    /**
     * The flag is the OR of the two preferences, each false when unset; for example, can.use false
     * and force.use true gives setCaveEnabled(true). It is applied only when the current registry
     * is a BaseOasScanStrategy.
     */
    private void refreshCaveProperties() {
        boolean canUseCave = properties.getBoolean("vsm.ca.can.use", false);
        boolean forceUseCave = properties.getBoolean("vsm.ca.force.use", false);

        if (Tracer.isLoggable("VSMRTSMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMRTSMgrImpl", "Refreshing CAVE properties forceUseCave:" + forceUseCave
                    + ", canUseCave:" + canUseCave);
        }

        ScanController scanCtrl = getRealtimeScanMgr();
        ScannerRegistry present = scanCtrl.getScannerRegistry();

        /* pass the CAVE setting on to the active strategy */
        if (present instanceof BaseOasScanStrategy) {
            ((BaseOasScanStrategy) present).setCaveEnabled( forceUseCave || canUseCave );
        }
    }

    /**
     * Refreshes the scanners, then clears the inner strategy; unlike setStrategy it does not call
     * applyStrategy.
     */
    public void restoreDefaults() {
        scanSettings.refreshScanners(true);
        strategyHolder.setStrategy(null);
    }

    @Override
    public void disable(RTS_TYPE type) {
        String prefKey = RealTimeConfigHelper.toPrefKey(type);
        properties.setBoolean(prefKey, false);
        // The package-scan key also drives the pre-install key, so turning one off turns off both.
        if ("oas_package_scan".equals(prefKey)) {
            properties.setBoolean("oas_app_preinstall", false);
        }
        // Disabling only re-checks OasLauncher; enable below also re-applies the strategy.
        scanSettings.checkAndEnable();
    }

    @Override
    public void enable(RTS_TYPE type) {
        String prefKey = RealTimeConfigHelper.toPrefKey(type);
        properties.setBoolean(prefKey, true);
        if ("oas_package_scan".equals(prefKey)) {
            properties.setBoolean("oas_app_preinstall", true);
        }
        scanSettings.checkAndEnable();
        applyStrategy();
    }

    @Override
    public boolean isEnabled(RTS_TYPE type) {
        // Reads the state through OasLauncher rather than straight from the preferences.
        return scanSettings.isScanTypeEnabled(RealTimeConfigHelper.toPrefKey(type));
    }

    @Override
    public void registerRealTimeScanObserver(VSMRealTimeScanObserver observer) {
        ScanController rsm = getRealtimeScanMgr();
        // A repeat registration does nothing; the map entry is written before the adapter is added
        // to the controller.
        if (!observerMap.containsKey(observer)) {
            RealTimeObserverAdapter obs = new RealTimeObserverAdapter(observer);
            observerMap.put(observer, obs);
            rsm.addEventListener(obs);
        }
    }

    @Override
    public void setStrategy(RealTimeScanStrategy strategy) {
        // Because strategyHolder is the instance applyStrategy installs, an already-installed
        // holder picks up the new inner strategy without being set again.
        strategyHolder.setStrategy(strategy);
        applyStrategy();
    }

    @Override
    public void unregisterRealTimeScanObserver(VSMRealTimeScanObserver observer) {
        ScanController rsm = getRealtimeScanMgr();
        RealTimeObserverAdapter obs = observerMap.get(observer);
        if (obs != null) {
            rsm.removeEventListener(obs);
            observerMap.remove(observer);
        }
    }

    @Override
    public void onAppInfected(String srcPath, InfectedObj inf, ApplicationInfo appInfo) {
        if (Tracer.isLoggable("VSMRTSMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMRTSMgrImpl", "onScanResult is called:" + srcPath + ", infected:" + inf);
        }

        // A null infected object means no threat, so observers are not called.
        if (inf == null) {
            return;
        }

        notifyThreatDetected(inf);
    }

    @Override
    public void onPropertyChanged(String key, Object value) {
        // Keys are matched case-insensitively; changes to any other key are ignored.
        if ("vsm.ca.force.use".equalsIgnoreCase(key)
                || "vsm.ca.can.use".equalsIgnoreCase(key)) {
            refreshCaveProperties();
        }
    }
}
