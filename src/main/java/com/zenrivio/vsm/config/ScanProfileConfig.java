package com.zenrivio.vsm.config;

import android.content.Context;

/**
 * The scan profile chosen (0 performance, 1 security, 2 custom), as VsmProfile keeps it.
 */
public final class ScanProfileConfig {

    private ScanProfileConfig() {
    }

    public static int getProfileType(Context context) {
        return ConfigStore.getInstance(context).getInt("SETTINGS", "ScanProfile", 0);
    }

    /**
     * Makes the profile the chosen one; its on-demand scan type follows it (OdsType 0 quick for
     * performance, 1 full for security, 2 custom: what the scan settings choose).
     */
    public static void applyProfile(Context context, int profile) {
        ConfigStore config = ConfigStore.getInstance(context);
        config.setValue("SETTINGS", "ScanProfile", Integer.toString(profile));
        config.setValue("SETTINGS", "OdsType", Integer.toString(profile));
    }
}
