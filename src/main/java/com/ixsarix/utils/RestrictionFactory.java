package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenrivio.utils.FeatureRestriction;

/**
 * Restrictions of the anti-theft features.
 */
public class RestrictionFactory {
    /**
     * The mugshot needs a front camera.
     */
    public static FeatureRestriction mugshot() {
        return new FeatureRestriction() {
            @Override
            public boolean isSatisfied(Context context) {
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            }
        };
    }
}
