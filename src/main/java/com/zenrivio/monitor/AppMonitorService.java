/*
 * Waits on behalf of callers for usage access to be granted. Adding the first callback starts
 * watching the usage-stats app op for this package. When the op changes and PermissionUtils
 * reports access, each waiting callback is removed and then notified once. Removing the last
 * callback stops the watch, so the listener stays registered only while a callback waits.
 */
package com.zenrivio.monitor;

import android.app.AppOpsManager;
import android.content.Context;

import com.zenrivio.utils.PermissionUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the callbacks that wait for usage access when the user grants it (the usage stats app op
 * is watched while any callback waits).
 */
public final class AppMonitorService {
    /** Hears the grant of usage access. */
    public interface PermissionGrantCallback {
        void onPermissionGranted();
    }

    private static AppMonitorService sInstance;
    private final Context mContext;
    private final List<PermissionGrantCallback> mCallbacks = new CopyOnWriteArrayList<PermissionGrantCallback>();
    /**
     * Iterating the copy-on-write list works on a snapshot, so removing callbacks inside the loop
     * skips or repeats none of them.
     */
    private final AppOpsManager.OnOpChangedListener mOpListener = new AppOpsManager.OnOpChangedListener() {
        @Override
        public void onOpChanged(String op, String packageName) {
            if (PermissionUtils.hasUsageAccess(mContext)) {
                for (PermissionGrantCallback callback : mCallbacks) {
                    // Removal comes before notification, so a callback that re-adds itself in
                    // onPermissionGranted starts a fresh wait and watch instead of being dropped.
                    removePermissionGrantCallback(callback);
                    callback.onPermissionGranted();
                }
            }
        }
    };

    private AppMonitorService(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AppMonitorService getInstance(Context context) {
        // A different application context replaces the instance. Callbacks added to the old
        // instance stay with it and its watch.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new AppMonitorService(context);
        }
        return sInstance;
    }

    public synchronized void addPermissionGrantCallback(PermissionGrantCallback callback) {
        if (callback == null || mCallbacks.contains(callback)) {
            return;
        }
        if (mCallbacks.isEmpty()) {
            appOps().startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mContext.getPackageName(), mOpListener);
        }
        mCallbacks.add(callback);
    }

    public synchronized void removePermissionGrantCallback(PermissionGrantCallback callback) {
        if (mCallbacks.remove(callback) && mCallbacks.isEmpty()) {
            appOps().stopWatchingMode(mOpListener);
        }
    }

    private AppOpsManager appOps() {
        return (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
    }
}
