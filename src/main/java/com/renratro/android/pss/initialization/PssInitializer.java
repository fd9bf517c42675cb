package com.renratro.android.pss.initialization;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.pss.notification.InAppNotificationService;
import com.renratro.android.pss.receiver.ReportSendingSchedulerBroadcastReceiver;

/**
 * Sets the support data service going: the sending of kept reports on its schedule, and the
 * in-app notifications fetched from the service.
 */
public final class PssInitializer
{
    private PssInitializer()
    {
    }

    public static void initialize(Context context)
    {
        context.sendBroadcast(new Intent(context, ReportSendingSchedulerBroadcastReceiver.class));
        context.startService(new Intent(context, InAppNotificationService.class));
    }
}
