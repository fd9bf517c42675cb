/*
 * Reports, computed once per process, whether the permission named after the app's own package
 * plus .permission.privileged is declared with signature protection. The first call asks
 * PackageManager, and the answer is cached in a volatile Boolean under double-checked locking.
 */
package com.zenrivio.debug;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/*package*/ final class PrivilegedPermission {
    private volatile static Boolean cachedResult;
    
    private static boolean checkProtectionLevel(Context context, String permission, int level) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            PermissionInfo info = pm.getPermissionInfo(context.getPackageName() + ".permission.privileged", 0);
            // Bitwise test that is true only when every bit of level is set in the declared
            // protection level; an undeclared permission leaves the result false.
            result = (level==(level & info.protectionLevel));
        } catch (PackageManager.NameNotFoundException ignore) { }
        return result;
    }
    
    public static boolean exist(Context context) {
        if(null==cachedResult) {
            synchronized(PrivilegedPermission.class) {
                if(null==cachedResult) {
                    cachedResult = checkProtectionLevel(context, context.getPackageName() + ".permission.privileged", PermissionInfo.PROTECTION_SIGNATURE);
                }
            }
        }
        return cachedResult;
    }
}
