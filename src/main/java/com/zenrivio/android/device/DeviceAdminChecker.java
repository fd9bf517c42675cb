package com.zenrivio.android.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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

    /** Opens the url in the given browser (any browser when the package is null). */
    public static void openUrl(Context context, String browserPackage, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(browserPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
