package com.renratro.android.pss.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renratro.android.pss.R;

/**
 * Puts up the support service's notifications: the sticky one (opens the app) and the in-app
 * notifications, whose tap and dismissal go to InAppNotificationBroadcastReceiver.
 */
public class NotificationBuilder
{
	static final int STICKY_ID = 0x505353;
	private static final String CHANNEL = "support_notifications";

	public void show(Context context)
	{
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification.Builder builder = builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_phone_call)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.pss_sticky_notification_text))
				.setOngoing(true);
		if (launch != null)
		{
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		manager(context).notify(STICKY_ID, builder.build());
	}

	/** Shows the notification and records it as delivered. */
	public void deliver(Context context, InAppNotification n)
	{
		Notification notification = builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(n.headline)
				.setContentText(n.message)
				.setStyle(new Notification.BigTextStyle().bigText(n.message))
				.setContentIntent(receiverIntent(context, "notification_clicked", n))
				.setDeleteIntent(receiverIntent(context, "notification_deleted", n))
				.setAutoCancel(true)
				.build();
		manager(context).notify(n.channelMessageId, 0, notification);
		n.delivered = true;
		new NotificationRepository(context).save(n);
	}

	/** A scheduled notification is shown unless it was opened or dismissed meanwhile. */
	public void sendScheduled(Context context, InAppNotification n)
	{
		if (n.deliverAgain && !n.opened)
		{
			deliver(context, n);
		}
	}

	private static PendingIntent receiverIntent(Context context, String action, InAppNotification n)
	{
		Intent intent = new Intent(action, null, context, InAppNotificationBroadcastReceiver.class)
				.putExtra(InAppNotification.INTENT_EXTRA_CHANNEL_MESSAGE_ID, n.channelMessageId);
		return PendingIntent.getBroadcast(context, (action + n.channelMessageId).hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static Notification.Builder builder(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager(context).createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.pss_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
			return new Notification.Builder(context, CHANNEL);
		}
		return new Notification.Builder(context);
	}

	private static NotificationManager manager(Context context)
	{
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
