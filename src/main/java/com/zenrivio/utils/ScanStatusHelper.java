package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/**
 * The state of the first full device scan, read from the settings the scan keeps.
 */
public final class ScanStatusHelper {
    private static ScanStatusHelper instance;
    private final Context context;

    private ScanStatusHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScanStatusHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScanStatusHelper(context);
        }
        return instance;
    }

    /** 0: the initial scan has not started, 1: it started and has not finished, 2: it finished. */
    public int getInitScanStatus() {
        SettingsStore settings = SettingsStore.getInstance(context);
        if (settings.isInitialScanCompleted()) {
            return 2;
        }
        return settings.isInitialScanTriggered() ? 1 : 0;
    }
}
