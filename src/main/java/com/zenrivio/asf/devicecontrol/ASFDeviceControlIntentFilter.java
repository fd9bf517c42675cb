package com.zenrivio.asf.devicecontrol;

import android.content.Context;

import com.zenrivio.capability.devicecontrol.DeviceControlCapability;

/**
 * Whether the ASF device control is in force, and through which provider: the provider turns it
 * on once its watches are applied and off when the ASF service goes away.
 */
public class ASFDeviceControlIntentFilter {
    private static ASFDeviceControlIntentFilter sInstance;
    private DeviceControlCapability provider;

    private ASFDeviceControlIntentFilter() {
    }

    public static synchronized ASFDeviceControlIntentFilter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ASFDeviceControlIntentFilter();
        }
        return sInstance;
    }

    public synchronized void enable(DeviceControlCapability provider) {
        this.provider = provider;
    }

    public synchronized void disable() {
        provider = null;
    }
}
