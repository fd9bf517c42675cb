package com.renratro.android.locate.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.util.util.BatteryUtil;

/**
 * Reads the battery level once: at or above the threshold (or charging) the locator starts,
 * below it the locate fails.
 */
class BatteryLevelReceiver extends BroadcastReceiver
{
    private final LocationService service;
    private final int threshold;

    BatteryLevelReceiver(LocationService service, int threshold)
    {
        this.service = service;
        this.threshold = threshold;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.unregisterReceiver(this);
        service.batteryLevel = BatteryUtil.getBatteryLevel(intent);
        if (BatteryUtil.isBatteryLevelSufficient(intent, threshold))
        {
            service.handler.sendEmptyMessage(0);
        }
        else
        {
            service.ack.content = "Locate - Battery level below " + threshold + "%";
            service.result = 0;
        }
    }
}
