package com.renratro.android.common.rest.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * {@link BroadcastReceiver} that is responsible for retrying the push of a notification when its retry alarm goes off.
 *
 */
public class NotificationRetryAlarmReceiver extends BroadcastReceiver {

	/**
	 * Receives the broadcast indicating the need for retry.
	 *
	 * @param context the context of the application.
	 * @param intent the current intent.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Command intent needs to be resent.
		RetryAlarmThread retryThread = new RetryAlarmThread(this, intent, context);
		// The retry runs on its own thread, so onReceive returns without waiting. The receiver,
		// intent and context are handed over to that thread.
		retryThread.start();
	}
}
