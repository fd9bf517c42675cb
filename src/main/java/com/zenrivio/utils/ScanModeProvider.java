/*
 * Reads the invisible-scan flag from the scan configuration on each getMode call. getInstance
 * returns a new provider holding the application context.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.vsm.config.ConfigStore;

/**
 * How scans show themselves: 1 invisible (no scan screens), 0 visible.
 */
public final class ScanModeProvider {
    private final Context context;

    private ScanModeProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ScanModeProvider getInstance(Context context) {
        return new ScanModeProvider(context);
    }

    public int getMode() {
        return ConfigStore.getInstance(context).isInvisibleScanMode() ? 1 : 0;
    }
}
