package com.ixsarix.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;

/**
 * Removes received SMS (commands, activation codes) from the inbox: the messages of the intent's
 * "com.ixsarix.sms.address" senders with the "com.ixsarix.sms.body" bodies.
 */
public class DeleteSmsTask implements Runnable {
	private static final String TAG = "DeleteSmsTask";
	private static final Uri INBOX = Uri.parse("content://sms/inbox");

	private final Context context;
	private final String[] addresses;
	private final String[] bodies;

	public DeleteSmsTask(Context context, Intent intent) {
		this.context = context.getApplicationContext();
		this.addresses = intent.getStringArrayExtra("com.ixsarix.sms.address");
		this.bodies = intent.getStringArrayExtra("com.ixsarix.sms.body");
	}

	public void execute() {
		BackgroundExecutor.execute(this);
	}

	@Override
	public void run() {
		if (addresses == null || bodies == null) {
			return;
		}
		for (int i = 0; i < addresses.length && i < bodies.length; i++) {
			try {
				int n = context.getContentResolver().delete(INBOX, "address = ? AND body = ?",
						new String[] { addresses[i], bodies[i] });
				Logger.d(TAG, "Deleted " + n + " SMS");
			} catch (RuntimeException e) {
				Logger.e(TAG, "SMS not deleted", e);
			}
		}
	}
}
