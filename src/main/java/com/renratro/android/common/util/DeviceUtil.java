package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.helpers.AppUpdateChecker;
import com.renratro.android.app.settings.AppSettings;

/**
 * The device's account state.
 */
public final class DeviceUtil
{
    private DeviceUtil()
    {
    }

    /** Registered with the server but not through provisioning yet. */
    public static boolean isPartialUser(Context context)
    {
        AppSettings settings = AppSettings.getInstance(context);
        return settings.getAccountIdentifier() != null && !"complete".equals(settings.getProvisioningStatus());
    }

    /** A partial user's device cannot be used until its account setup is finished. */
    public static boolean isDeviceValid(Context context)
    {
        return !isPartialUser(context);
    }

    /** A failed push registration is retried while the device holds no registration. */
    public static boolean shouldRetryGcmRegistration(Context context)
    {
        return AppUpdateChecker.getGcmToken(context) == null;
    }
}
