package com.zenrivio.monitor;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether accessibility services run on the device.
 */
public final class AccessibilityChecker {
    private AccessibilityChecker() {
    }

    public static boolean isEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
    }

    /** The class name of the top app's front activity, or the given default when it is unknown. */
    public static String getActivityName(Context context, MonitorRegistry.TopAppInfo topApp, String defaultName) {
        return topApp != null && topApp.taskInfo != null && topApp.taskInfo.topActivity != null
                ? topApp.taskInfo.topActivity.getClassName() : defaultName;
    }
}
