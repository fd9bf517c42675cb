/*
 * Acts on a push request the validator has already checked, and only on the in-app notification
 * type. The notification is rebuilt from the intent extras and saved first. Then exactly one path
 * runs: a future delivery time sets an alarm, otherwise the preload settings start the
 * notification service, otherwise it is shown at once.
 */
package com.renratro.android.pss.gcm.requests;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renratro.android.pss.notification.InAppNotification;
import com.renratro.android.pss.notification.InAppNotificationService;
import com.renratro.android.pss.notification.NotificationBuilder;
import com.renratro.android.pss.notification.NotificationRepository;
import com.renratro.android.pss.notification.ScheduledInAppNotificationBroadcastReceiver;
import com.renratro.android.pss.sharedentities.AndroidRequestType;
import com.renratro.android.util.date.DateUtil;
import com.renratro.psscore.utils.ConfigurationManager;

import java.util.Date;

/**
 * Carries out a validated push request: an in-app notification is kept and shown (at its delivery
 * time, or once its page is cached when the configuration asks for that). Report queries come as
 * the service's own query action.
 */
public class ReportRequestHandler
{
    private final Context context;

    public ReportRequestHandler(Context context)
    {
        this.context = context;
    }

    /**
     * Any other request type is ignored here.
     */
    public void handleRequest(Intent intent, AndroidRequestType requestType)
    {
        if (requestType == AndroidRequestType.InAppNotification)
        {
            handleNotification(intent);
        }
    }

    private void handleNotification(Intent intent)
    {
        InAppNotification n = new InAppNotification();
        n.channelMessageId = intent.getStringExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID);
        n.headline = intent.getStringExtra(InAppNotification.INTENT_EXTRA_HEADLINE);
        n.message = intent.getStringExtra(InAppNotification.INTENT_EXTRA_MESSAGE);
        n.conversationMessageCategory = intent.getStringExtra(InAppNotification.INTENT_EXTRA_CONVERSATION_MESSAGE_CATEGORY);
        n.url = intent.getStringExtra(InAppNotification.INTENT_EXTRA_URL);
        n.params = intent.getStringExtra(InAppNotification.INTENT_EXTRA_PARAMS);
        n.dateCreated = intent.getStringExtra(InAppNotification.INTENT_EXTRA_DATE_CREATED);
        n.deliveryTime = intent.getStringExtra(InAppNotification.INTENT_EXTRA_DELIVERY_TIME);
        n.showFooter = intent.getStringExtra(InAppNotification.INTENT_EXTRA_SHOW_FOOTER);
        n.campaignId = intent.getStringExtra(InAppNotification.INTENT_EXTRA_CAMPAIGN_ID);
        n.abSegmentId = intent.getStringExtra(InAppNotification.INTENT_EXTRA_AB_SEGMENT_ID);
        // Saved before any path runs, since the alarm's intent carries only the channel message
        // id.
        new NotificationRepository(context).save(n);

        // A missing or empty delivery time, or one DateUtil.parse returns null for, counts as no
        // delivery time.
        Date deliveryTime = TextUtils.isEmpty(n.deliveryTime) ? null : DateUtil.parse(n.deliveryTime);
        ConfigurationManager config = ConfigurationManager.getInstance();
        // Only a time still ahead schedules an alarm; a delivery time ten minutes ahead sets one,
        // while one a minute past falls through to the preload check or immediate delivery.
        if (deliveryTime != null && deliveryTime.getTime() > System.currentTimeMillis())
        {
            Intent scheduled = new Intent(context, ScheduledInAppNotificationBroadcastReceiver.class)
                    .putExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID, n.channelMessageId);
            // The request code comes from the id's hash, and AlarmManager treats equal pending
            // intents as one alarm, so a second push with the same id replaces the earlier alarm;
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pending = PendingIntent.getBroadcast(context, n.channelMessageId.hashCode(), scheduled,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC_WAKEUP, deliveryTime.getTime(), pending);
        }
        else if (config.get("PreloadProactiveNotificationWebContent", Boolean.class, false)
                && config.get("PreloadProactiveNotificationBeforeNotify", Boolean.class, false))
        {
            // Both settings must be true, and each defaults to false; the service is started
            // without this notification's id.
            context.startService(new Intent(context, InAppNotificationService.class));
        }
        else
        {
            new NotificationBuilder().deliver(context, n);
        }
    }
}
