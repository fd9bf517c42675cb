package com.zenrivio.capability.da;

import android.content.Context;

import com.zenrivio.capability.Capability;

/**
 * Opens the device administrator screen ("mfe:DeviceAdminCapability").
 */
public interface DeviceAdminCapability extends Capability {
    void openDeviceAdmin(Context context);

    void release();
}
