package com.zenrivio.systemprovider.storage;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * Settings of the providers that need a system build: AppOps device control, system apps under
 * control, the system package verifier. Stored as "sysprovider.cfg".
 */
public class SysProviderConfig extends ContextPrefStorage {
    private static SysProviderConfig sInstance;

    private SysProviderConfig(Context context) {
        super(context, "sysprovider.cfg");
    }

    public static synchronized SysProviderConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SysProviderConfig(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isAppOpsDeviceControlEnabled() {
        return getBoolean("appops_device_control_enabled", false);
    }

    public boolean shouldControlSysApp() {
        return getBoolean("control_sys_app", false);
    }

    public boolean isSystemVeriferEnabled() {
        return getBoolean("system_verifier_enabled", false);
    }

    public void registerListener(OnStorageChangeListener listener) {
        registerOnStorageChangeListener(listener);
    }
}
