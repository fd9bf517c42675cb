/*
 * Holds an app installation until a file scan of the package finishes or times out. enable()
 * registers this object with the pre-install monitoring capability at priority 0 when that
 * capability is available, and disable() unregisters it; destroy() only disables. onAppPreInstall
 * starts a scan of the package file on a dedicated scanner and then blocks on scanLock for up to
 * 30 seconds, or until onAppPreInstallEnd notifies it. The shared fields currentScan and
 * infectedObj carry the in-flight scan and its result between these calls.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.preinstall.AppPreInstallCapability;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.framework.Framework;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;

public class OasAppPreInstallScan extends OasScanBase implements AppPreInstallCapability.AppPreInstallListener {
    private final String tag = "OasAppPreInstallScan";

    final Object scanLock = new Object();

    private final AppPreInstallCapability capability;

    private final ScanObserver observer;

    /**
     * The scanner is built with this instance passed in, so one scanner serves every pre-install
     * callback.
     */
    private final McsObjectScanner scanner = new PreInstallMcsScanner(this, 0, 0);

    private final int priority = 0;

    private final int timeoutSeconds = 30;

    ScanObj currentScan = null;

    /**
     * This class itself only ever clears this field, and its value is read after the wait to
     * decide the result.
     */
    InfectedObj infectedObj = null;

    private final Context context;

    public OasAppPreInstallScan(Context context, RealtimeScanMgr mgr,
            ScanObserver observer) {
        super(context, mgr);
        this.context = context.getApplicationContext();
        this.capability = (AppPreInstallCapability) ((CapabilityManager) Framework.getInstance(this.context)
                .getService(
                        "mfe:CapabilityManager")).getCapability(
                        "mfe:AppPreInstallationMonitorCapability");
        this.observer = observer;
    }

    @Override
    public void destroy() {
        disable();
    }

    @Override
    public void disable() {
        if (this.capability != null) {
            synchronized (this.capability) {
                if (this.capability.isAvailable()) {
                    this.capability.unregister(this);
                }
            }
        }
    }

    @Override
    public void enable() {
        if (this.capability != null) {
            synchronized (this.capability) {
                if (this.capability.isAvailable()) {
                    this.capability.register(this, priority);
                }
            }
        }
    }

    @Override
    public String getType() {
        return "OasScanAppPreInstall";
    }

    public boolean onAppPreInstall(String packagePath, ApplicationInfo app) {
        // Locking on the scanner serializes pre-install callbacks, so only one package is scanned
        // and waited on at a time and the shared fields are not overwritten mid-scan.
        synchronized (scanner) {
            infectedObj = null;
            try {
                currentScan = new FileScanObj(packagePath);
                currentScan.setUrgency(200);
                scanner.scan(currentScan);
            } catch (NullPointerException e) {
                return true;
            }

            if (Tracer.isLoggable(tag, Log.DEBUG)) {
                Tracer.d(tag, "onAppPreInstall: scan started for " + packagePath);
            }

            synchronized (scanLock) {
                try {
                    // Thirty seconds times 1000 gives a 30000 ms wait; a notify from
                    // onAppPreInstallEnd or an interrupt ends it early, and the method carries on
                    // in each case.
                    scanLock.wait(timeoutSeconds * 1000);
                } catch (InterruptedException e) {
                }
            }

            if (Tracer.isLoggable(tag, Log.DEBUG)) {
                Tracer.d(tag, "onAppPreInstall: scan ended for " + packagePath);
            }

            // The observer hears only about infected packages.
            if (observer != null && infectedObj != null) {
                observer.onScanResult(packagePath, infectedObj, app);
            }

            // Returns true when no infected object is present after the wait, and false when one
            // was found.
            return (infectedObj == null);
        }
    }

    public void onAppPreInstallEnd(String packagePath, ApplicationInfo app) {
        Tracer.d(tag, "onAppPreInstallEnd");
        try {
            // Expires the in-flight scan; a NullPointerException when no scan is current is
            // ignored so that the cleanup and the notify still run.
            currentScan.expire();
        } catch (NullPointerException e) {
        }
        currentScan = null;
        infectedObj = null;
        synchronized (scanLock) {
            // Wakes the thread blocked in onAppPreInstall so it does not sit out the rest of the
            // 30-second timeout.
            scanLock.notify();
        }
    }

    public interface ScanObserver {
        void onScanResult(String packagePath, InfectedObj infected, ApplicationInfo app);
    }
}
