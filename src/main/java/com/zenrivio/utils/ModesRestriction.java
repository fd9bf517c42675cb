package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Satisfied when the device is no watch (app modes need a phone or tablet).
 */
public class ModesRestriction implements FeatureRestriction {
    public static ModesRestriction create() {
        return new ModesRestriction();
    }

    @Override
    public boolean isSatisfied(Context context) {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }
}
