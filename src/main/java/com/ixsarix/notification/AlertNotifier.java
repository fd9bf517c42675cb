package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.notificationtray.NotificationCenter;

/**
 * The remote alerts (lock, alarm, locate) are shown through the notification centre: it is made
 * ready at the start.
 */
public final class AlertNotifier {
	private AlertNotifier() {
	}

	public static void initialize(Context context) {
		NotificationCenter.getInstance(context.getApplicationContext());
	}
}
