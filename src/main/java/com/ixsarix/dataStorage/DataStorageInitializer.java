package com.ixsarix.dataStorage;

import android.content.Context;

/**
 * Marks the anti-theft storage as set up (by the anti-theft component at start).
 */
public final class DataStorageInitializer {
    private static final String KEY = "storage_initialized";

    private DataStorageInitializer() {
    }

    public static void initialize(Context context) {
        DataStorage.getInstance(context).putBoolean(KEY, true);
    }

    public static boolean isInitialized(Context context) {
        return DataStorage.getInstance(context).getBoolean(KEY, false);
    }

    public static boolean isStorageInitialized(Context context) {
        return isInitialized(context);
    }

    /** Until the anti-theft storage is set up the app runs in restricted mode. */
    public static boolean isRestrictedMode(Context context) {
        return !isInitialized(context);
    }

    /** The anti-theft data came from an earlier version of the app. */
    public static boolean isUpgradedUser(Context context) {
        return DataStorage.getInstance(context).getBoolean("upgraded_user", false);
    }

    /** The cellular-only mode kept in the data storage (it outlives a reset of the settings). */
    public static boolean isPersistedCellularOnly(Context context) {
        return DataStorage.getInstance(context).isCellularOnly();
    }
}
