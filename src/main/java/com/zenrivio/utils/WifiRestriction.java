package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Satisfied when the device has Wi-Fi.
 */
public class WifiRestriction implements FeatureRestriction {
    public static WifiRestriction create() {
        return new WifiRestriction();
    }

    @Override
    public boolean isSatisfied(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }
}
