package com.zenrivio.asf.storage;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The OEM security framework's settings ("asf.storage"): whether it and its device control are
 * used, and whether device control reaches system apps.
 */
public class AsfConfig extends ContextPrefStorage {
    private static AsfConfig sInstance;

    private AsfConfig(Context context) {
        super(context, "asf.storage");
    }

    public static synchronized AsfConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AsfConfig(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isAsfEnabled() {
        return getBoolean("asf_enabled", true);
    }

    public boolean isAsfDeviceControlEnabled() {
        return getBoolean("asf_device_control_enabled", true);
    }

    public boolean shouldAsfDeviceContrlSysApp() {
        return getBoolean("asf_device_control_sys_app", false);
    }

    public void registerListener(OnStorageChangeListener listener) {
        registerOnStorageChangeListener(listener);
    }
}
