package com.renratro.android.common.util;

import android.app.KeyguardManager;
import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * Keeps the stored device state (a screen lock is set) in step with the system.
 */
public final class DeviceStateUtils
{
    private DeviceStateUtils()
    {
    }

    public static void updateState(Context context)
    {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        AppSettings.getInstance(context).setBoolean("device_secure", keyguard != null && keyguard.isDeviceSecure());
    }
}
