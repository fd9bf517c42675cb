package com.zenrivio.vsmandroid;

import android.content.Context;

import com.ixsarix.utils.DeviceHelper;

/**
 * What the device has (the hardware features the scan options depend on).
 */
public class DeviceCapabilities {
    private final Context context;

    private DeviceCapabilities(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceCapabilities getInstance(Context context) {
        return new DeviceCapabilities(context);
    }

    public boolean hasTelephony() {
        return DeviceHelper.hasTelephony(context);
    }
}
