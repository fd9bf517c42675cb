package com.zenrivio.vsm.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * An installed app's label and version, by package name.
 */
public final class PackageInfoHelper {
    private PackageInfoHelper() {
    }

    /** The app's label; the package name when the app is not installed. */
    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /** The app's version name; null when the app is not installed. */
    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
