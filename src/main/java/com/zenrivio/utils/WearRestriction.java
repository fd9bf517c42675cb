package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Satisfied when the device is no watch (the Wear feature pairs a watch with it).
 */
public class WearRestriction implements FeatureRestriction {
    public static WearRestriction create() {
        return new WearRestriction();
    }

    @Override
    public boolean isSatisfied(Context context) {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }
}
