package app.scan.legacy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * This class is used to perform the package utilities like querying the APK
 * source directory given a package name.
 * 
 */
public class PackageUtils {
    /**
     * Query APK source directory given a package name.
     * 
     * @param context A not null context is required.
     * @param pkgName A not null, not empty package name is required.
     * @return APK source directory, null if not found.
     */
    public static String getApkPath(Context context, String pkgName) {
        // Determine the APK path directly
        String apkPath = null;
        // Every failure, including a package that is not installed, yields null instead of an
        // exception.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            if (pkgInfo != null) {
                apkPath = pkgInfo.applicationInfo.sourceDir;
            }
        } catch (Exception e) {
            // Ignore the exception. Return null.
        }
        return apkPath;
    }

    /**
     * Strip package prefix in a package name.
     * 
     * @param pkgName A String that represents a package name.
     * @return Package name without package prefix. null if empty.
     */
    public static String stripPackagePrefix(String pkgName) {
        // Both null and empty input return null.
        if (TextUtils.isEmpty(pkgName))
            return null;

        // Only a leading prefix is removed, and only once. For example, "package:com.a" gives
        // "com.a", and "package:" alone gives "", not null.
        String strPrefix = "package:";
        String strRet = pkgName;
        if (pkgName.startsWith(strPrefix)) {
            strRet = pkgName.substring(strPrefix.length());
        }
        return strRet;
    }
}
