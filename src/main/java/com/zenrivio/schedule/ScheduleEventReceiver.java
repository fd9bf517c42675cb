/*
 * Receives the schedule alarm broadcast and hands the intent to the framework's "mfe.schedule"
 * service.
 */
package com.zenrivio.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.Framework;

/**
 * The schedule alarm: lets the schedule manager fire what is due.
 */
public class ScheduleEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Object manager = Framework.getInstance(context).getService("mfe.schedule");
        // If the service is missing or of another type, the broadcast is ignored.
        if (manager instanceof ScheduleManagerImpl) {
            ((ScheduleManagerImpl) manager).onEvent(intent);
        }
    }
}
