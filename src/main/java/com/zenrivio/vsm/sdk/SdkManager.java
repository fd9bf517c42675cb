package com.zenrivio.vsm.sdk;

import android.content.Context;

import app.manager.InitializationListener;
import app.manager.ThreatController;
import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;

import com.zenrivio.mcs.engine.McsEnv;
import com.zenrivio.mcs.engine.McsScanEngine;

/**
 * The screens' entry to the virus scan managers, by name ("sdk:ThreatMgr", "sdk:DeviceScanMgr",
 * ...); the threat manager seen through the screens' ThreatManager.
 */
public final class SdkManager {
    private static SdkManager instance;
    private final Context context;
    private ThreatManager threatManager;
    private TrustedThreatManager trustedThreatManager;
    private boolean telemetryEnabled;

    private SdkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new SdkManager(context);
        }
        return instance;
    }

    /** Starts the managers and the engine's environment, and sets up the threat actions the builder gives. */
    public void initialize(SdkBuilder builder) {
        McsScanEngine.initEnv(context, McsEnv.getScanEngineParams(context));
        VirusScanManager vsm = VirusScanManager.getInstance(context);
        vsm.initialize(new InitializationListener() {
            public void onInitializationBegin() {
            }

            public void onEvent(String classID, Object token) {
            }

            public void onInitializationEnd() {
            }
        });
        ThreatController threats = (ThreatController) vsm.getManager("sdk:ThreatMgr");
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
        VirusScanManager.getInstance(context).setEnabled(enabled);
    }

    /** Whether the engine's detection telemetry may be sent. */
    public synchronized void setTelemetryEnabled(boolean enabled) {
        telemetryEnabled = enabled;
    }

    public synchronized boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }
}
