package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.vsm.storage.PrefsReader;

/**
 * The scan feature's states that the screens show: automatic signature update on or off.
 */
public final class VsmStateManager {
    private static VsmStateManager instance;
    private final Context context;

    private VsmStateManager(Context context) {
        this.context = context;
    }

    public static synchronized VsmStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new VsmStateManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setAutoUpdate(boolean enabled) {
        PrefsReader.getInstance(context).transaction().putBoolean("auto_update", enabled).commit();
    }

    /** The last scan: -1 never scanned, 1 running, 2 canceled or failed, 3 finished. */
    public int getScanState() {
        int state = ScanStateHelper.getInstance(context).getScanState();
        return state == 0 ? 3 : state;
    }
}
