package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.util.MessageFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BroadcastReceiver} that is designed to receive message broadcasts and handle them if necessary.
 *
 */
public class MessageReceiver extends BroadcastReceiver {

	/**
	 * Receive text and data message broadcasts. If a message is blocked, the broadcast is aborted so that it is not delivered further.
	 *
	 * @param context the context of the receiver.
	 * @param intent the message that was broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// A broadcast with no intent or no action is ignored.
		if ((intent == null) || (intent.getAction() == null)) {
			return;
		}

		String action = intent.getAction();

		boolean isTextReceived = action.equals("android.provider.Telephony.SMS_RECEIVED");
		boolean isDataReceived = action.equals("android.intent.action.DATA_SMS_RECEIVED");

		// Check the status of the received message.
		if (isTextReceived || isDataReceived) {

			// Retrieve the message.
			Bundle extras = intent.getExtras();
			// Missing extras give a null PDU array, which becomes an empty list, so nothing is
			// checked or aborted.
			Object[] pdus = (null == extras) ? null : (Object[]) extras.get("pdus");
			List<SmsMessage> messages = toSmsMessages(pdus);

			// Check each message part on its own.
			for (SmsMessage message : messages) {

				// Data messages usually have no text body. The raw user data is decoded with the
				// platform default charset instead.
				String body = message.getMessageBody();

				if (null == body) {
					byte userdata[] = message.getUserData();
					if (null != userdata) {
						body = new String(userdata);
					}
				}

				// A blocked message is not passed on to other receivers.
				if (isBlocked(context, body) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)) {
					// abortBroadcast only has an effect on ordered broadcasts. Parts are checked
					// one by one, so a single blocked part stops delivery of the whole broadcast.
					abortBroadcast();
				}
			}
		}
	}

	/**
	 * Utility method to determine whether or not a message is blocked or not.
	 *
	 * @param context the context of the receiver.
	 * @param body the raw body of the message.
	 * @return true if the message is blocked, false otherwise.
	 */
	public boolean isBlocked(Context context, String body) {

		boolean result = false;

		// A null body is never blocked, and the filter is not consulted for it.
		if (null != body) {
			MessageFilter messageFilter = new MessageFilter();
			AppSettings settings = AppSettings.getInstance(context);
			boolean active = messageFilter.isEnabled(settings);
			// The filter receives the body split on ':'. For example, "a:b:c" becomes
			// ["a","b","c"], and a body with no ':' becomes a single token.
			result = messageFilter.shouldBlock(context, settings, body.split(":"), active);
		}

		return result;
	}

	/**
	 * Convert a generic Object[] to the SmsMessage type.
	 *
	 * @param pdus the list of PDUs.
	 * @return a list of type SmsMessage derived from the argument.
	 */
	public List<SmsMessage> toSmsMessages(Object[] pdus) {

		List<SmsMessage> messages = new ArrayList<>();

		if (null != pdus) {
			for (Object pdu : pdus) {
				// Each entry must be a byte[]. Any other type throws ClassCastException and ends
				// the whole receive.
				messages.add(SmsMessage.createFromPdu((byte[]) pdu));
			}
		}

		return messages;
	}
}
