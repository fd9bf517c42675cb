package com.zenrivio.preference;

import android.preference.PreferenceManager;

/**
 * Registers a preference's activity-destroy listener with its preference manager, for callers
 * outside this package.
 */
public final class PreferenceManagerHelper {
    private PreferenceManagerHelper() {
    }

    public static void register(PreferenceManager manager, PreferenceManager.OnActivityDestroyListener listener) {
        PreferenceManagerCompat.registerOnActivityDestroyListener(manager, listener);
    }
}
