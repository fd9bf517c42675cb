package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

/**
 * The product's feature list as the configuration names it.
 */
public final class FeatureStringUtils {

    private FeatureStringUtils() {
    }

    /** The configured features, comma-separated (empty when none is configured). */
    public static String getFeatureList(Context context) {
        return ConfigManager.getInstance(context).getString("feature_list", "");
    }
}
