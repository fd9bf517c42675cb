package com.zenrivio.utils;

import android.content.Context;

import com.ixsarix.dataStorage.VSMFeatureConfig;

/**
 * The virus scan feature as the licence has it for this device.
 */
public final class VsmManager {

    private static VsmManager sInstance;

    private final Context mContext;

    private VsmManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized VsmManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VsmManager(context);
        }
        return sInstance;
    }

    /** Virus scan is on: its component and the licence's feature mask allow it. */
    public boolean isEnabled() {
        return VSMFeatureConfig.EEnabled.isEnabled(mContext);
    }
}
