/*
 * Delivers a scheduled notification when its broadcast arrives: the channel message id extra is
 * looked up in NotificationRepository and, if still stored, passed to
 * NotificationBuilder.sendScheduled.
 */
package com.renratro.android.pss.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ScheduledInAppNotificationBroadcastReceiver extends BroadcastReceiver {
    private static Logger logger = LoggerFactory.getLogger(ScheduledInAppNotificationBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        logger.debug("Sending scheduled notification.");

        final String channelMessageId = intent.getStringExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID);
        if (channelMessageId != null)
        {
            NotificationRepository repository = new NotificationRepository(context);
            InAppNotification n = repository.get(channelMessageId);
            // A notification deleted since it was scheduled, for example by the server sync that
            // removes ids missing on the server, is skipped with only a debug log.
            if (n == null)
                logger.debug("Notification is no longer available: " + channelMessageId);
            else {
                new NotificationBuilder().sendScheduled(context, n);
            }
        }
    }
}
