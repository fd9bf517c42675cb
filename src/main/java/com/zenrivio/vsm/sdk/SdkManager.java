package com.zenrivio.vsm.sdk;

import android.content.Context;

import app.manager.IgnoreList;
import app.manager.ThreatController;
import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;

import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.vsm.impl.VsmComponent;
import com.zenrivio.vsm.impl.DependencyInjectorHolder;
import com.zenrivio.vsm.impl.realtime.OasLauncher;
import com.zenrivio.vsmandroid.AppPreInstallAlert;

/**
 * The screens' entry to the virus scan managers, by name ("sdk:ThreatMgr", "sdk:DeviceScanMgr",
 * ...); the threat manager seen through the screens' ThreatManager.
 */
public final class SdkManager {
    private static SdkManager instance;
    private final Context context;
    private ThreatManager threatManager;
    private TrustedThreatManager trustedThreatManager;
    private IgnoreFileManager ignoreFileManager;
    private boolean telemetryEnabled;
    private VsmComponent component;

    private SdkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new SdkManager(context);
        }
        return instance;
    }

    /**
     * Starts the virus scan module (its component readies the engine and the managers and turns
     * them and the on-access scans on), and sets up the threat actions the builder gives.
     */
    public void initialize(SdkBuilder builder) {
        // the module finds the device capabilities (file change, pre-install monitors) through the app's
        DependencyInjectorHolder.getInstance().getInjector().setCapabilityManager(new CapabilityManager(context));
        component = new VsmComponent(context, null);
        component.initialize();
        // an app the pre-install check finds infected is shown in the pre-install alert (the real-time manager's part)
        OasLauncher.getInstance(context).setResultListener(new AppPreInstallAlert.PreInstallScanCallback(context));
        ThreatController threats = (ThreatController) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
        for (ThreatController.ActionOutcome action : builder.buildActions(context)) {
            threats.detachScanEngine(action);
        }
    }

    public synchronized Object getManager(String type) {
        if ("sdk:ThreatMgr".equals(type)) {
            if (threatManager == null && VirusScanManager.getInstance(context).getManager(type) != null) {
                threatManager = new ThreatManager(context);
            }
            return threatManager;
        }
        if ("sdk:TrustedThreatMgr".equals(type)) {
            Object store = VirusScanManager.getInstance(context).getManager(type);
            if (trustedThreatManager == null && store != null) {
                trustedThreatManager = new TrustedThreatManager((TrustedAppsStore) store);
            }
            return trustedThreatManager;
        }
        if ("sdk:IgnoreFileMgr".equals(type)) {
            Object list = VirusScanManager.getInstance(context).getManager(type);
            if (ignoreFileManager == null && list != null) {
                ignoreFileManager = new IgnoreFileManager((IgnoreList) list);
            }
            return ignoreFileManager;
        }
        return VirusScanMgr.getInstance(context).getVsmMgr(type);
    }

    public Object get(String type) {
        return getManager(type);
    }

    public Object getService(String type) {
        return getManager(type);
    }

    public Object getFeature(String type) {
        return getManager(type);
    }

    public Object getSdk(String type) {
        return getManager(type);
    }

    public void setEnabled(boolean enabled) {
        if (component == null) {
            VirusScanManager.getInstance(context).setEnabled(enabled);
        } else if (enabled) {
            component.enable();
        } else {
            component.disable();
        }
    }

    /** Whether the engine's detection telemetry may be sent. */
    public synchronized void setTelemetryEnabled(boolean enabled) {
        telemetryEnabled = enabled;
    }

    public synchronized boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }
}
