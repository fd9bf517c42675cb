package com.zenrivio.power;

import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/**
 * Tells the battery watch that the device charges: the location on low battery may be sent again
 * at the next low level.
 */
public final class BatteryLevelNotifier {
    private BatteryLevelNotifier() {
    }

    public static void onCharging(Context context) {
        SettingsStore.getInstance(context).setFirstTrigger(true);
    }
}
