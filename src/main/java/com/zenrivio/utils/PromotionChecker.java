package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/**
 * Whether the app may show promotions: only once the user has accepted the EULA.
 */
public final class PromotionChecker {
    private PromotionChecker() {
    }

    public static boolean isAllowed(Context context) {
        return SettingsStore.getInstance(context).isEulaAccepted();
    }
}
