package app.scan.legacy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Package name and APK helpers for the package scans.
 */
public final class PackageUtils {
    private static final String PACKAGE_PREFIX = "package:";

    private PackageUtils() {
    }

    /** The APK of an installed package, or null when it is not installed. */
    public static String getApkPath(Context context, String pkgName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            return info.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** "package:com.example" (a package broadcast's data) to "com.example". */
    public static String stripPackagePrefix(String data) {
        if (data != null && data.startsWith(PACKAGE_PREFIX)) {
            return data.substring(PACKAGE_PREFIX.length());
        }
        return data;
    }
}
