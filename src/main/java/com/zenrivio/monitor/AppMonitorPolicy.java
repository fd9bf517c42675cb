package com.zenrivio.monitor;

import android.content.Context;
import android.os.Build;

/**
 * How the app can see the app in front: the running tasks (before Lollipop) or its accessibility
 * service.
 */
public final class AppMonitorPolicy {
    public enum MonitorPolicy {
        POLICY_GET_RUNNING_TASKS, POLICY_GET_RUNNING_PROCESSES, POLICY_ACCESSIBILITY_SERVICE, POLICY_UNAVAILABLE
    }

    private static volatile AppMonitorPolicy sInstance;
    private final Context mContext;

    private AppMonitorPolicy(Context context) {
        mContext = context.getApplicationContext();
    }

    public static AppMonitorPolicy getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppMonitorPolicy.class) {
                if (sInstance == null) {
                    sInstance = new AppMonitorPolicy(context);
                }
            }
        }
        return sInstance;
    }

    /** ActivityManager.getRunningTasks shows other apps' tasks only before Lollipop. */
    public static boolean isRunningTaskAvailable() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** Whether a monitor can work here: the running tasks, or the accessibility service that the user can turn on. */
    public boolean isCompatible() {
        return isRunningTaskAvailable() || mContext.getSystemService(Context.ACCESSIBILITY_SERVICE) != null;
    }

    public MonitorPolicy getMonitorPolicy() {
        if (isRunningTaskAvailable()) {
            return MonitorPolicy.POLICY_GET_RUNNING_TASKS;
        }
        if (MMSAccessibilityManager.getInstance(mContext).isAccessibilityEnabled()) {
            return MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
        }
        return MonitorPolicy.POLICY_UNAVAILABLE;
    }
}
