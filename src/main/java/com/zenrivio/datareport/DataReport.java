package com.zenrivio.datareport;

import android.content.Context;

/**
 * Data reporting (data monetization) as its settings ("datam.cfg") have it.
 */
public final class DataReport {

    private DataReport() {
    }

    /** The feature switch of the data monetization settings is on. */
    public static boolean isEnabled(Context context) {
        return DataMonetizationSettings.readInt(context, "feature_switch", DataMonetizationSettings.SWITCH_DISABLED)
                != DataMonetizationSettings.SWITCH_DISABLED;
    }
}
