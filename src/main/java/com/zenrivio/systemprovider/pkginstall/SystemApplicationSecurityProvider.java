/*
 * Acts as a pre-installation monitor that registers itself with AppPreinstallReceiver only when
 * this app holds the package verification agent permission and the provider config enables the
 * system verifier. Each package verification broadcast starts a worker thread. The thread reads
 * the archive path from the intent data, asks every registered observer for a verdict, and reports
 * the combined verdict to PackageManager under the intent's verification id. It then tells each
 * observer that the scan has ended. Observers live in a SnapshotSortedList and are always iterated
 * over snapshots taken from it.
 */
package com.zenrivio.systemprovider.pkginstall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.concurrent.SnapshotSortedList;
import com.zenrivio.debug.Tracer;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitorCapability;
import com.zenrivio.systemprovider.storage.SysProviderConfig;

public class SystemApplicationSecurityProvider implements AppPreInstallationMonitorCapability, AppPreinstallReceiver.OnPreinstallBroadcastListener {

    private static final String TAG = "SystemApplicationSecruityProvider";
    /**
     * Set once in the constructor; when false, the constructor never registers this object with
     * AppPreinstallReceiver.
     */
    private final boolean available;
    private Context context = null;
    private final SnapshotSortedList<AppPreInstallationMonitorCapability.ObserverHolder> observers = new SnapshotSortedList<>();

    public SystemApplicationSecurityProvider(Context context) {
        this.context = context;
        available = isPermissionGranted(context.getPackageName(), "android.permission.PACKAGE_VERIFICATION_AGENT")
                && SysProviderConfig.getInstance(this.context).isSystemVeriferEnabled();
        Tracer.d(TAG, "mAvailable: " + available);
        if (available) {
            AppPreinstallReceiver.registerListener(this);
        }
    }

    /**
     * The attributes are ignored; construction is the same as with a context alone.
     */
    public SystemApplicationSecurityProvider(Context context, AttributeSet attrs) {
        this(context);
    }

    @Override
    public String getCapabilityName(){
        return "mfe:AppPreInstallationMonitorCapability";
    }

    @Override
    public boolean isSupported(){
        // The config is checked again on each call, so disabling the verifier after construction
        // makes this report false even though the listener stays registered.
        return available && SysProviderConfig.getInstance(this.context).isSystemVeriferEnabled();
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onReceive(Context context, Intent intent){
        // Only the verification action is handled, and each broadcast gets its own thread so
        // observer scans do not run on the caller's thread.
        if(intent!=null && intent.getAction().equals("android.intent.action.PACKAGE_NEEDS_VERIFICATION")){
            new PackageVerificationThread(intent).start();
        }
    }

    @Override
    public void registerObserver(AppPreInstallationMonitorCapability.AppPreInstallationObserver observer, int priority){
        if(observer==null) return;
        // The priority is stored with the observer in the holder; no duplicate check is made here.
        AppPreInstallationMonitorCapability.ObserverHolder holder = new AppPreInstallationMonitorCapability.ObserverHolder(observer,priority);
        observers.add(holder);
    }

    @Override
    public void unregisterObserver(AppPreInstallationMonitorCapability.AppPreInstallationObserver observer){
        if(observer==null) return;
        synchronized (this.observers){
            // Iterating a snapshot lets holders be removed inside the loop, and the identity
            // comparison removes every holder of this observer.
            for(ObserverHolder oh: observers.getSnapshot()){
                if(oh.observer==observer) {
                    observers.remove(oh);
                }
            }
        }
    }



    @SuppressLint({"InlinedApi"})
    private class PackageVerificationThread extends Thread {
        private final Intent intent;

        public PackageVerificationThread(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Strip the "package:" prefix from the intent's data
            String pkgName = this.intent.getDataString();
            pkgName = SystemApplicationSecurityProvider.this.removePackagePrefix(pkgName);
            if (Tracer.isLoggable(SystemApplicationSecurityProvider.TAG, Log.DEBUG)) {
                Tracer.d(SystemApplicationSecurityProvider.TAG, "Intent's package name: " + pkgName);
            }

            // An empty name ends the run before any observer is asked, so no verdict is sent for
            // this id.
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            String file = this.intent.getDataString();
            if (file.startsWith("file://")) {
                file = file.substring(7);
            }
            boolean result = true;

            // Defaults to -1 when the extra is missing, and that value is still passed on as the
            // id.
            int id = this.intent.getIntExtra("android.content.pm.extra.VERIFICATION_ID", -1);

            if (Tracer.isLoggable(SystemApplicationSecurityProvider.TAG, Log.DEBUG)) {
                Tracer.d(SystemApplicationSecurityProvider.TAG, "Get pendingId: " + id);
            }


            // Stays null if parsing throws or returns null, in which case observers receive a null
            // applicationInfo.
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = SystemApplicationSecurityProvider.this.context.getPackageManager().getPackageArchiveInfo(file, 0);
            } catch (Exception e) {
                if (Tracer.isLoggable(SystemApplicationSecurityProvider.TAG, Log.DEBUG)) {
                    Tracer.d(SystemApplicationSecurityProvider.TAG, "Error in getting pkgInfo", e);
                }
            }

            if (Tracer.isLoggable(SystemApplicationSecurityProvider.TAG, Log.DEBUG)) {
                Tracer.d(SystemApplicationSecurityProvider.TAG, "mObservers size: " + SystemApplicationSecurityProvider.this.observers.size());
            }

            // One verification's observers at a time: another's end notifications, which clear an
            // observer's pending scan, wait until these verdicts are given.
            synchronized (SystemApplicationSecurityProvider.this) {
                // Every observer gives its verdict, in snapshot order; the id is reported once,
                // mapped to allow (1) only if all observers allow, else reject (-1).
                boolean asked = false;
                for(ObserverHolder oh: observers.getSnapshot()){
                    // The observer call comes before "&& result", so an earlier rejection never
                    // skips later observers; e.g. verdicts true, false, true leave result false
                    // and report -1.
                    result = oh.observer.
                            onAppPreInstall(file, pkgInfo == null ? null : pkgInfo.applicationInfo) && result;
                    asked = true;
                }
                // With no observers registered, nothing is reported to PackageManager for this id.
                if (asked) {
                    setPendingInstallResult(id, result ? 1 : -1);
                }
            }

            // End notifications use a fresh snapshot taken after the verdict was sent, so an
            // observer registered in between gets an end call without a matching pre-install call.
            synchronized (SystemApplicationSecurityProvider.this) {
                for(ObserverHolder oh: observers.getSnapshot()){
                    oh.observer.onAppPreInstallEnd(file, pkgInfo == null ? null : pkgInfo.applicationInfo);
                }

            }
        }
    }


    /**
     * "package:" is 8 characters, so "package:com.example" yields "com.example"; the argument must
     * be non-null because startsWith is called on it.
     */
    private String removePackagePrefix(String pkgName) {
        if (pkgName.startsWith("package:")) {
            return pkgName.substring(8);
        }
        return pkgName;
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    private void setPendingInstallResult(int pendingId, int result) {
        try {
            PackageManager packageManager = this.context.getPackageManager();
            if (packageManager != null) {
                packageManager.verifyPendingInstall(pendingId, result);
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "Set pendingId: " + pendingId + ", preinstall scan: " + result);
                }
            }
        } catch (Exception e) {
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns false when no PackageManager is available; otherwise it compares checkPermission for
     * the given package against PERMISSION_GRANTED.
     */
    private boolean isPermissionGranted(String packageName, String permisssion) {
        boolean granted = false;
        PackageManager packageManager = this.context.getPackageManager();
        if (packageManager == null) {
            return granted;
        }
        granted = packageManager.checkPermission(permisssion, packageName) == PackageManager.PERMISSION_GRANTED;

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "isPermissonGranted() to " + packageName + " return: " + granted);
        }

        return granted;
    }
}
