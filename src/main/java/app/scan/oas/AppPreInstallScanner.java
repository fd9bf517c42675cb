package app.scan.oas;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.manager.ScanController;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.Framework;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitorCapability;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.vsm.sdk.SdkConstants;

/**
 * Scans applications before installation.
 */
public class AppPreInstallScanner extends OasScanner
        implements AppPreInstallationMonitorCapability.AppPreInstallationObserver {
    /**
     * Listens to application scan events.
     */
    public interface PreInstallListener {
        /**
         * Notifies that malware was found in an app.
         *
         * @param packageName Package name
         * @param scanResult  Scan result
         * @param appInfo     Application information
         */
        public void onAppInfected(String packageName, InfectedObj scanResult,
                                  ApplicationInfo appInfo);
    }

    private static final String TAG = "OasAppPreInstallScan";

    private final AppPreInstallationMonitorCapability preInstallCapability;
    private final McsObjectScanner scanner;
    private final Object capabilityLock = new Object();
    private final Context appContext;
    private final PreInstallListener listener;
    private ScanObj currentScan = null;
    private InfectedObj scanResult = null;
    private final Object waitLock = new Object();

    @Override
    public String getScannerName() {
        return "OasScanAppPreInstall";
    }

    /**
     * Creates an {@code AppPreInstallScanner}.
     *
     * @param context The application context
     * @param scanController The scan controller
     * @param l The listener
     * @param scanContext The scan context
     */
    public AppPreInstallScanner(Context context, ScanController scanController,
            final PreInstallListener l, OasScanContext scanContext) {
        super(context, scanController);
        // Keeps the application context so the scanner does not hold on to a shorter-lived
        // context.
        appContext = context.getApplicationContext();

        // Tries the first capability manager, then falls back to the framework's capability
        // service. If neither has the capability, start and stop do nothing.
        final CapabilityManager capManager = com.zenrivio.vsm.impl.DependencyInjectorHolder.getInstance().getInjector().getCapabilityManager();
        AppPreInstallationMonitorCapability preInstall = null;
        if (capManager != null) {
            preInstall = (AppPreInstallationMonitorCapability) capManager
                    .getCapability("mfe:AppPreInstallationMonitorCapability");
        }
        if (preInstall == null) {
            final CapabilityManager frameworkManager =
                    (CapabilityManager) Framework.getInstance(appContext).getService("mfe:CapabilityManager");
            if (frameworkManager != null) {
                preInstall = (AppPreInstallationMonitorCapability) frameworkManager
                        .getCapability("mfe:AppPreInstallationMonitorCapability");
            }
        }
        preInstallCapability = preInstall;

        listener = l;
        scanner = new PreInstallObjScanner(0, 0);
    }

    @Override
    public void start() {
        synchronized (capabilityLock) {
            if (preInstallCapability == null) {
                return;
            }

            // If the capability is unsupported, enabled stays false, so a later start checks
            // again.
            if (!enabled) {
                if (!preInstallCapability.isSupported()) {
                    return;
                }
                preInstallCapability.registerObserver(this, 0);
                enabled = true;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (capabilityLock) {
            if (preInstallCapability == null) {
                return;
            }

            // Unregisters only when start registered earlier; the lock keeps the enabled flag
            // consistent with the observer registration.
            if (enabled) {
                if (!preInstallCapability.isSupported()) {
                    return;
                }
                preInstallCapability.unregisterObserver(this);
                enabled = false;
            }
        }
    }

    @Override
    public boolean onAppPreInstall(String pkgName, ApplicationInfo appInfo) {
        // Holding the scanner lock lets only one install be scanned at a time, so currentScan and
        // scanResult always belong to that one package.
        synchronized (scanner) {
            boolean allow = true;
            // Clears any result left from an earlier install before this scan starts.
            scanResult = null;
            try {
                currentScan = new FileScanObj(pkgName);
                currentScan.setUrgency(SdkConstants.ENUMERATE_URGENCY_OAS_PACKAGE);
                scanner.scan(currentScan);
                scanner.flush();
            } catch (NullPointerException e) {
                return allow;
            }
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "onAppPreInstall: scan started for " + pkgName);
            }
            synchronized (waitLock) {
                // Blocks for up to 30 s. It wakes on a scan result, on onAppPreInstallEnd, or on
                // timeout. If no result arrives, scanResult stays null and the install is allowed.
                try {
                    waitLock.wait(30000);
                } catch (InterruptedException e) {
                }
            }
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "onAppPreInstall: scan ended for " + pkgName);
            }

            final InfectedObj infected = scanResult;
            if (listener != null && infected != null) {
                listener.onAppInfected(pkgName, infected, appInfo);
            }

            // Returning false blocks the install; only a detected infection does that.
            allow = scanResult == null;

            return allow;
        }
    }

    @Override
    public void onAppPreInstallEnd(String pkgName, ApplicationInfo appInfo) {
        Tracer.d(TAG, "onAppPreInstallEnd");
        try {
            // Expires the pending scan so that a result arriving later no longer matches
            // currentScan and is dropped.
            currentScan.expire();
        } catch (NullPointerException e) {
        }
        currentScan = null;
        scanResult = null;
        synchronized (waitLock) {
            // Wakes a caller still waiting in onAppPreInstall; the result has already been
            // cleared, so that install is allowed.
            waitLock.notify();
        }
    }

    private class PreInstallObjScanner extends McsObjectScanner {
        public PreInstallObjScanner(int priority, int signatureVersion) {
            super(appContext, priority, 0x0, signatureVersion);
            setScanType(2);
        }

        @Override
        protected void onScanResult(final ScanObj scanObj, final InfectedObj infectedObj) {
            // Results for any object other than the current one are late arrivals from an expired
            // or earlier scan and are dropped.
            if (scanObj != currentScan) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "MCS: late onScanResult: " + scanObj.getDisplayName());
                }
                return;
            }

            scanResult = infectedObj;
            // Short pause before waking the waiting caller
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                // Do nothing
            }

            synchronized (waitLock) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "MCS: onScanResult waked: " + scanObj.getDisplayName());
                }
                waitLock.notify();
            }
        }
    }
}
