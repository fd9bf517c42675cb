package com.zenrivio.license;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

/**
 * The flow the licence was given for: wireless (a phone line), else wireline (home internet).
 */
public final class LicenseState {

    private LicenseState() {
    }

    public static boolean isWirelessFlow(Context context) {
        return !ConfigManager.getInstance(context).isWirelineFlow();
    }
}
