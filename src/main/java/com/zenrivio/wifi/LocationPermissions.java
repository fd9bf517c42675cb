/*
 * Lists the fine and coarse location permissions and checks them through PermissionUtils.
 */
package com.zenrivio.wifi;

import android.Manifest;

/**
 * The permissions that reading Wi-Fi networks needs.
 */
public final class LocationPermissions {
    private LocationPermissions() {
    }

    public static String[] getPermissions() {
        // A new array is made on each call, so a caller that changes it affects no other caller.
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public static boolean isPermissionMissing(android.content.Context context) {
        return !com.zenrivio.utils.PermissionUtils.hasPermissions(context, getPermissions());
    }
}
