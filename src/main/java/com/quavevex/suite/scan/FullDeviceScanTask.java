package com.quavevex.suite.scan;

import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/**
 * The first full scan of the device, asked for once from the dashboard: it is recorded as
 * triggered so it is not asked for again; the scan engine runs it.
 */
public class FullDeviceScanTask {
    private final Context mContext;

    public FullDeviceScanTask(Context context) {
        mContext = context.getApplicationContext();
    }

    public void start() {
        SettingsStore.getInstance(mContext).setInitialScanTriggered(true);
    }
}
