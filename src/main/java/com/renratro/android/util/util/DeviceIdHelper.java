package com.renratro.android.util.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device's identifiers: the phone's own id (IMEI) where it can be read, else the Android id;
 * the Android id as the secondary one.
 */
public class DeviceIdHelper
{
    private final Context context;

    public DeviceIdHelper(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public String getDeviceId()
    {
        String deviceId = null;
        try
        {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephony == null ? null : telephony.getDeviceId();
        }
        catch (SecurityException e)
        {
            deviceId = null;
        }
        return deviceId == null || deviceId.length() == 0 ? getSecondaryDeviceId() : deviceId;
    }

    public String getSecondaryDeviceId()
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
