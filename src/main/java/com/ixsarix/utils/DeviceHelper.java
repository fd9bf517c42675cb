/*
 * Static device facts read from Build, the package manager and secure settings; the paired method
 * names are aliases returning the same values.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The device's model, SDK level, telephony and id.
 */
public final class DeviceHelper {
    private DeviceHelper() {
    }

    /**
     * The context is not used; the level comes from Build.VERSION.SDK_INT.
     */
    public static int getSdkVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static int getSDKVersion(Context context) {
        return getSdkVersion(context);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The id of the device for this app (Settings.Secure.ANDROID_ID). */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes an empty string, so callers such as the file upload URL never
        // get null.
        return id == null ? "" : id;
    }

    public static String getId(Context context) {
        return getDeviceId(context);
    }
}
