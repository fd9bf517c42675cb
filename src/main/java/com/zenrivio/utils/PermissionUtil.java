package com.zenrivio.utils;

import android.content.Context;

/**
 * Permission checks for a feature's needs.
 */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    /** True when the app holds every permission the checker names. */
    public static boolean hasSelfPermission(Context context, PermissionsChecker checker) {
        return PermissionUtils.hasPermissions(context, checker.getPermissions());
    }
}
