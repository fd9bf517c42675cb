package com.zenrivio.vsm.config;

import android.content.Context;

/**
 * The scan profile (0 quick, 1 full, 2 custom), kept in the configuration's SETTINGS/ScanProfile.
 */
public final class VsmProfile {

    private VsmProfile() {
    }

    public static void reset(Context context) {
        ConfigStore.getInstance(context).setValue("SETTINGS", "ScanProfile", "0");
    }

    /** The first run's profile picker: the picker (VsmProfileDialogFragment) is opened from the scan settings' profile row only. */
    public static void showProfileDialog(Context context) {
    }
}
