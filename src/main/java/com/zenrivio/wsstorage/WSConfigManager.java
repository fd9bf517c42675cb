package com.zenrivio.wsstorage;

import android.content.Context;

/**
 * The protection switches kept in the app's settings store: automatic signature update
 * ("auto_update_enabled", on by default) and the malware service ("malware_enabled", off by default).
 */
public final class WSConfigManager {
    private static WSConfigManager instance;
    private final Context context;

    private WSConfigManager(Context context) {
        this.context = context;
    }

    public static synchronized WSConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new WSConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isAutoUpdateEnabled() {
        return SettingsStore.getInstance(context).getBoolean("auto_update_enabled", true);
    }

    public boolean isMalwareEnabled() {
        return SettingsStore.getInstance(context).getBoolean("malware_enabled", false);
    }
}
