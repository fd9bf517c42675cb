package com.ixsarix.managers;

import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/**
 * Whether the phone is protected against theft: the device is activated, so its protection
 * (commands, lock, uninstall watch) is on.
 */
public class ProtectionManager {
    private static ProtectionManager sInstance;

    private final Context context;

    private ProtectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ProtectionManager getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new ProtectionManager(context);
        }
        return sInstance;
    }

    public boolean isProtectionEnabled() {
        return SettingsStore.getInstance(context).isActivated();
    }
}
