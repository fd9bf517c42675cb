package com.renratro.android.util.util;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * Reads the battery state from a (sticky) ACTION_BATTERY_CHANGED intent.
 */
public class BatteryUtil
{
    /** The level in percent, -1 when unknown. */
    public static int getBatteryLevel(Intent batteryIntent)
    {
        if (batteryIntent == null)
        {
            return -1;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /** Charging, or the level is at least the threshold. */
    public static boolean isBatteryLevelSufficient(Intent batteryIntent, int threshold)
    {
        boolean plugged = batteryIntent != null && batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        return plugged || getBatteryLevel(batteryIntent) >= threshold;
    }

    /** The device is on a charger now. */
    public static boolean isCharging(android.content.Context context)
    {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null,
                new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryIntent != null && batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
