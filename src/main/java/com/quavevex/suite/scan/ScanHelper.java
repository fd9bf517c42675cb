package com.quavevex.suite.scan;

import android.content.Context;

import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 * The virus scan's state as the screens show it.
 */
public final class ScanHelper {

    private ScanHelper() {
    }

    /** The device's risk is not shown while the licence does not give the virus scan. */
    public static boolean shouldHideRisk(Context context) {
        return context == null || !MSSComponentConfig.EVSM.isEnabled(context);
    }
}
