package com.zenrivio.android.device;

import android.content.Context;

import com.zenrivio.monitor.MonitorChecker;

/**
 * Device states that web protection depends on.
 */
public final class DeviceAdminChecker {
    private DeviceAdminChecker() {
    }

    /** True while the app's accessibility service, which reads the browsers, is off. */
    public static boolean isAccessibilityDisabled(Context context) {
        return !MonitorChecker.getInstance(context).isAccessibilityEnabled();
    }
}
