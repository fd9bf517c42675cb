package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.notificationtray.NotificationCenter;

/**
 * The "protection is not active" notification of a device that was not activated.
 */
public class NotificationHelper {

	public static void showNotification(Context context) {
		NotificationCenter.getInstance(context).show(context.getResources().getInteger(R.integer.ws_ntf_not_activated_id),
				context.getString(R.string.ws_activation_reminder_text));
	}
}
