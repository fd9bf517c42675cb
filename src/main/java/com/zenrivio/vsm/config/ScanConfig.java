package com.zenrivio.vsm.config;

import android.content.Context;

/**
 * The first device scan's settings, kept under SETTINGS: its type (0 quick, 1 full, as OdsType)
 * and whether the user is still to be asked for it.
 */
public final class ScanConfig {

    private ScanConfig() {
    }

    public static int getInitialScanType(Context context) {
        return ConfigStore.getInstance(context).getInt("SETTINGS", "InitialScanType", 0);
    }

    public static void setInitialScanType(Context context, int type) {
        ConfigStore.getInstance(context).setValue("SETTINGS", "InitialScanType", Integer.toString(type));
    }

    public static void setInitialScanPromptPending(Context context, boolean pending) {
        ConfigStore.getInstance(context).setValue("SETTINGS", "InitialScanPrompt", Boolean.toString(pending));
    }
}
