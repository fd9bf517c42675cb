package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.android.logging.Logger;

/**
 * The event notifications' watch: contacts added (a reminder to back them up), where they apply.
 */
public final class NotificationSetup {
	private NotificationSetup() {
	}

	public static void initialize(Context context, String caller) {
		Logger.debug("NotificationSetup", "initialize from " + caller);
		EventBasedNotification.registerContactObserver(context);
	}
}
