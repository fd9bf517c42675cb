/*
 * Scans newly installed apps and clears threat records of removed ones in response to package
 * broadcasts. start() registers this object with PackageBroadcastReceiver and sets enabled2;
 * stop() only clears the flag, so events keep arriving but installs are ignored. On an install the
 * package is scanned on the shared background handler through a one-package enumerator, provided
 * its APK path can be resolved. On a removal, whether enabled or not, the app's object URI is
 * reported clean to the threat controller. enabled2 is read and written only inside
 * synchronized(this).
 */
package app.scan.oas;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.vsm.sdk.SdkConstants;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;

import app.manager.ScanController;
import app.manager.ThreatController;
import app.manager.VirusScanManager;
import app.scan.legacy.PackageUtils;

/**
 * OAS scanner for scanning new installed package.
 */
public class PackageOasScanner extends OasScanner implements PackageBroadcastReceiver.PackageListener {
    private static final String TAG = "OasPackageScan";
    /**
     * Guarded by this object's monitor; it gates install scans only.
     */
    private boolean enabled2 = false;

    private final Handler handler = BackgroundWorker.getSharedHandler();
    /**
     * Scanner for only one APK package.
     */
    private static class SinglePackageEnumerator extends ApplicationEnumerator {
        private final String packageName;

        public SinglePackageEnumerator(Context context, String pkgName) {
            super(context, pkgName);
            packageName = pkgName;
        }

        /**
         * Reports the package name as the enumerator name, so each registration is identified by
         * the app it covers.
         */
        @Override
        public String getEnumeratorName() {
            return packageName;
        }
    }

    public PackageOasScanner(Context context, ScanController scanScheduler) {
        super(context, scanScheduler);
    }

    @SuppressWarnings("deprecation")
    private void scanNewPackage(String pkgName) {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "scanNewPackage: action, pkgName: " + pkgName);
        }

        // Packages whose APK path cannot be resolved are not scanned.
        final String pkgPath = PackageUtils.getApkPath(context, pkgName);
        if (pkgPath != null) {
            ApplicationEnumerator appEnum = new SinglePackageEnumerator(context, pkgName);
            appEnum.setUrgency(SdkConstants.ENUMERATE_URGENCY_OAS_PACKAGE);
            scanScheduler.registerEnumerator(getScannerName(), appEnum);
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            enabled2 = false;
            Tracer.d(TAG, "PackageScan OAS disabled");
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            // The flag stops repeated start() calls from registering the listener twice; after
            // stop() and then start(), registerListener is called again.
            if (!enabled2) {
                PackageBroadcastReceiver.registerListener(this);
                enabled2 = true;
                Tracer.d(TAG, "PackageScan OAS enabled");
            }
        }
    }

    /**
     * Scanning and clean-reporting are posted to the background handler rather than run on the
     * calling thread.
     */
    @Override
    public void onPackageEvent(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        final PackageUtils putil = null;
        final String pkgName = putil.stripPackagePrefix(intent.getDataString());
        // Events without a package name or an action are ignored.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(action)) {
            return;
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "onReceive: action: " + action + ", pkgName: " + pkgName);
        }

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // Only trigger package-installation Scan if package OAS is enabled.
            boolean isEnabled;
            // The flag is read under the same monitor that start() and stop() use.
            synchronized (this) {
                isEnabled = enabled2;
            }
            if (isEnabled) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanNewPackage(pkgName);
                    }
                });
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // Removal handling does not check enabled2.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                        Tracer.d(TAG, "ACTION_PACKAGE_REMOVED: action, pkgName: " + pkgName);
                    }
                    
                    // The report is skipped if the manager is missing or no controller is
                    // registered as sdk:ThreatMgr.
                    VirusScanManager manager = VirusScanManager.getInstance(context);
                    ThreatController controller = null;
                    if(manager != null) {
                    	controller = (app.manager.ThreatController) manager.getManager("sdk:ThreatMgr");
                    }
                    
                    if (controller != null) {
                        // Report the removed application as clean
                        controller.reportClean(Threat.buildObjUri(ContentType.APP.getTypeString(), pkgName), Integer.MAX_VALUE);
                    }
                }
            });
        }
    }

    /**
     * Name under which install scans are registered with the scheduler.
     */
    @Override
    public String getScannerName() {
        return "OasScanApp";
    }
}
