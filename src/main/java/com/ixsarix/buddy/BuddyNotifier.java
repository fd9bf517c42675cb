package com.ixsarix.buddy;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the anti-theft SMS: replies to commands, buddy notices and resends. Each part sent
 * reports back through a RESEND_SMS broadcast that carries the address, the body and the try
 * count, so that QuaveVexReceiver can retry a failed send or tell the buddies.
 */
public final class BuddyNotifier {
	private static final String TAG = "BuddyNotifier";
	public static final String EXTRA_ADDRESS = "com.ixsarix.sms.address";
	public static final String EXTRA_BODY = "com.ixsarix.sms.body";
	public static final String EXTRA_RETRIES = "com.ixsarix.sms.retries";
	public static final String EXTRA_DELETE = "com.ixsarix.sms.delete";

	private BuddyNotifier() {
	}

	public static void sendSms(String message, String number, Context context, boolean deleteSent) {
		send(message, number, context, deleteSent, 1);
	}

	public static void sendMessage(String message, String number, Context context, boolean deleteSent,
			boolean retry) {
		send(message, number, context, deleteSent, retry ? 1 : 0);
	}

	public static void notifyBuddy(String message, String number, Context context, boolean deleteSent,
			boolean retry) {
		sendMessage(message, number, context, deleteSent, retry);
	}

	/** A reply to the sender of a command, and to the buddies too when told so. */
	public static void notifyBuddies(String message, String sender, Context context, boolean toBuddies) {
		if (TextUtils.isEmpty(message)) {
			return;
		}
		if (!TextUtils.isEmpty(sender)) {
			sendSms(message, sender, context, false);
		}
		if (toBuddies) {
			CommonPhoneUtils.sendMessageToBuddies(context, message);
		}
	}

	/** A message that could not be sent to its address goes to the buddies. */
	public static void notifyBuddy(Context context, Intent failedIntent, boolean deleteSent) {
		String body = failedIntent.getStringExtra(EXTRA_BODY);
		if (!TextUtils.isEmpty(body)) {
			CommonPhoneUtils.sendMessageToBuddies(context, body);
		}
	}

	/** Sends the messages stored for a resend, with their try counts. */
	public static void resendStoredSms(Context context, boolean clear) {
		DataStorage storage = DataStorage.getInstance(context);
		List<String[]> stored = storage.getSmsForResend();
		if (clear) {
			storage.clearSmsForResend();
		}
		for (String[] sms : stored) {
			send(sms[1], sms[0], context, Boolean.parseBoolean(sms[3]), Integer.parseInt(sms[2]) + 1);
		}
	}

	private static void send(String message, String number, Context context, boolean deleteSent, int tries) {
		if (TextUtils.isEmpty(message) || TextUtils.isEmpty(number)) {
			return;
		}
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "SMS to " + number + " try " + tries);
		}
		try {
			SmsManager smsManager = context.getSystemService(SmsManager.class);
			if (smsManager == null) {
				smsManager = SmsManager.getDefault();
			}
			ArrayList<String> parts = SmsMessage.calculateLength(message, false)[0] > 1
					? smsManager.divideMessage(message) : new ArrayList<String>(java.util.Collections.singletonList(message));
			ArrayList<PendingIntent> sentIntents = null;
			if (tries > 0) {
				Intent sent = QuaveVexIntents.RESEND_SMS.getIntentObj(context)
						.setPackage(context.getPackageName())
						.putExtra(EXTRA_ADDRESS, number)
						.putExtra(EXTRA_BODY, message)
						.putExtra(EXTRA_RETRIES, tries)
						.putExtra(EXTRA_DELETE, deleteSent);
				sentIntents = new ArrayList<PendingIntent>();
				for (int i = 0; i < parts.size(); i++) {
					sentIntents.add(PendingIntent.getBroadcast(context, (number + message).hashCode() + i, sent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				}
			}
			if (parts.size() > 1) {
				smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
			} else {
				smsManager.sendTextMessage(number, null, message, sentIntents == null ? null : sentIntents.get(0), null);
			}
		} catch (Exception e) {
			Logger.e(TAG, "SMS not sent", e);
		}
	}
}
