package com.zenrivio.vsm.config;

import android.content.Context;

/**
 * The scan screens' feature switches, read from the product customization.
 */
public final class ConfigFlags {
    private ConfigFlags() {
    }

    public static boolean isQuarantineEnabled(Context context) {
        return Customization.getInstance(context).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_QUARANTINE);
    }
}
