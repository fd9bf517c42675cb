/*
 * Both reminders share one channel and one builder and differ only in id and texts, so posting the
 * same reminder again replaces the earlier one.
 */
package com.ixsarix.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * The reminders to register and to activate protection, as notifications that open activation.
 */
public final class NotificationReminder {
	private static final String CHANNEL = "ws_reminders";
	/**
	 * The ids double as the request codes of the pending intents, so the two reminders keep
	 * separate intents.
	 */
	private static final int ID_REGISTRATION = 7101;
	private static final int ID_ACTIVATION = 7102;

	private NotificationReminder() {
	}

	public static void showRegistrationReminder(Context context) {
		show(context, ID_REGISTRATION, R.string.ws_registration_reminder_title, R.string.ws_registration_reminder_text);
	}

	public static void showActivationReminder(DataStorage storage) {
		// Once the device is activated, no activation reminder is posted; the registration
		// reminder has no such check.
		if (!storage.isActivated()) {
			show(storage.getApplicationContext(), ID_ACTIVATION, R.string.ws_activation_reminder_title,
					R.string.ws_activation_reminder_text);
		}
	}

	private static void show(Context context, int id, int title, int text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		// Made on each post; creating a channel again with an existing id leaves that channel in
		// place.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.ws_reminders_channel),
				NotificationManager.IMPORTANCE_DEFAULT));
		// New-task is needed to start an activity from a context that is not an activity.
		Intent open = QuaveVexIntents.SHOW_ACTIVATION_STATE_ACTIVITY.getIntentObj(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		manager.notify(id, new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_lock_lock)
				.setContentTitle(context.getString(title))
				.setContentText(context.getString(text))
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build());
	}
}
