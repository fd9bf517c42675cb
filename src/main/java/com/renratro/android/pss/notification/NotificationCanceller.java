/*
 * Cancels the ongoing notification that NotificationBuilder.show posts, using the same untagged
 * id.
 */
package com.renratro.android.pss.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Takes the support service's sticky notification down.
 */
public final class NotificationCanceller
{
	private NotificationCanceller()
	{
	}

	public static void cancel(Context context)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NotificationBuilder.STICKY_ID);
	}
}
