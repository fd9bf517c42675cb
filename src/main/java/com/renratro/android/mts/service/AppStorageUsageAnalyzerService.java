/*
 * Adds up the storage used by installed packages, and the part of it used by system apps, then
 * announces both figures with local broadcasts. onHandleIntent asks ScanResultProvider for each
 * installed package's size and records each requested name in pendingPackages. Callbacks on the
 * observer remove names as they arrive and add up the sizes. A progress broadcast goes out every
 * fifth callback. When a successful callback finds the set empty, a finished broadcast is sent and
 * the service stops. Holding the observer's lock while requesting keeps callbacks from emptying
 * the set before every name has been added.
 */
package com.renratro.android.mts.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.mts.storage.ScanResultProvider;
import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.android.util.util.IconLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AppStorageUsageAnalyzerService extends IntentService {
    private static final Logger LOG = LoggerFactory.getLogger(AppStorageUsageAnalyzerService.class);

    /**
     * Shared between the worker thread and the observer callbacks; replaced with a new set for
     * each intent.
     */
    private Set<String> pendingPackages;

    public AppStorageUsageAnalyzerService() {
        super(AppStorageUsageAnalyzerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context appContext = getApplicationContext();
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> installedPackages = IconLoader.getInstalledPackages(appContext);
        // With nothing to scan, the method returns without sending any broadcast.
        if (installedPackages == null || installedPackages.isEmpty()) {
            return;
        }
        pendingPackages = new HashSet<String>();
        PackageSizeObserver packageSizeObserver = new PackageSizeObserver(appContext);

        // Callbacks lock the observer too, so none is handled until every request has been issued.
        synchronized (packageSizeObserver) {
            for (PackageInfo installedPackage : installedPackages) {
                String packageName = installedPackage.packageName;
                try {
                    ScanResultProvider.requestPackageSize(packageManager, packageName, packageSizeObserver);
                    // A name is added only after its request succeeds, so a failed request never
                    // keeps the set from emptying.
                    pendingPackages.add(packageName);
                } catch (ScanResultProvider.ScanException e) {
                    LOG.warn(e.getMessage());
                }
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class PackageSizeObserver extends IPackageStatsObserver.Stub {
        private final Context context;
        /**
         * Counts both successful and failed callbacks; it drives the progress interval.
         */
        private int callbackCount;
        private long totalSize;
        private long systemSize;

        public PackageSizeObserver(Context context) {
            this.context = context;
        }

        @Override
        public synchronized void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
            callbackCount++;
            String packageName = pStats.packageName;
            // Removed before the success check, so a failed package still counts toward
            // completion.
            pendingPackages.remove(packageName);
            if (!succeeded) {
                LOG.warn("Failed to get storage size for app " + packageName);
                // The completion check below runs only on successful callbacks.
                return;
            }
            boolean isSystemApp = AppFilterUtils.isSystemApp(context, packageName);
            long statsSize = ScanResultProvider.getStatsSize(pStats);
            totalSize += statsSize;
            if (isSystemApp) {
                systemSize += statsSize;
            }
            // With 12 requested packages, callbacks 5 and 10 send progress, and the 12th sends the
            // finished broadcast if it succeeds.
            if (pendingPackages.isEmpty()) {
                Intent intent = new Intent(Actions.STORAGE_SCAN_FINISHED);
                intent.putExtra("com.renratro.android.extra.intent.storage.scan.total", totalSize);
                intent.putExtra("com.renratro.android.extra.intent.storage.scan.system", systemSize);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // Stops the service once the final figures are out; the set is empty at this
                // point, so no more callbacks are expected.
                stopSelf();
            } else if (callbackCount % 5 == 0) {
                Intent intent = new Intent(Actions.STORAGE_SCAN_PROGRESS);
                intent.putExtra("com.renratro.android.extra.intent.storage.scan.total", totalSize);
                intent.putExtra("com.renratro.android.extra.intent.storage.scan.system", systemSize);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

}
