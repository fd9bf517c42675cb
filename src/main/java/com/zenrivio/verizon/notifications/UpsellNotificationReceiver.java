/*
 * Broadcast entry point that reads the id from the intent extra and passes it to
 * UpsellNotificationComponent.handleJobTrigger, which builds and posts the notification during
 * onReceive.
 */
package com.zenrivio.verizon.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.debug.Tracer;

/**
 * Receives a broadcast and shows the upsell notification for the job id given in the intent.
 */
public class UpsellNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = UpsellNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the "notification_id" extra the id is -1 and the fallback notification is shown.
        int id = intent.getIntExtra("notification_id", -1);
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "Showing notification for Job Id " + id);
        }
        UpsellNotificationComponent upsellNotificationComponent =
                new UpsellNotificationComponent(context, null);
        upsellNotificationComponent.handleJobTrigger(id);
    }
}
