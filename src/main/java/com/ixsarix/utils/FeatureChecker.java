package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the device can host the anti-theft features: it needs a screen lock it can be locked
 * with, so a device admin.
 */
public final class FeatureChecker {
    private FeatureChecker() {
    }

    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
    }
}
