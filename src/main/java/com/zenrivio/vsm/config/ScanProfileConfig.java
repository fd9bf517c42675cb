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
}
