package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/**
 * The first device scan's status and whether setup asked for it (bit 1 of the initial scan
 * flags; the flags default to both scans when setup gave none).
 */
public final class ScanStatusStore {
    private static ScanStatusStore instance;
    private final SettingsStore settings;

    private ScanStatusStore(Context context) {
        settings = SettingsStore.getInstance(context.getApplicationContext());
    }

    public static synchronized ScanStatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new ScanStatusStore(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return (settings.getScanFlags(3) & 1) != 0;
    }

    public int getStatus() {
        return settings.getInt("vsm_initial_scan_status", 0);
    }

    public void setStatus(int status) {
        settings.putInt("vsm_initial_scan_status", status);
    }
}
