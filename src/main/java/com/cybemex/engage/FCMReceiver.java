/*
 * Passes every incoming FCM message and each non-empty refreshed token straight to Engage, with
 * this service as the context.
 */
package com.cybemex.engage;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

/**
 * FirebaseMessagingService that forwards FCM messages and token refreshes to Engage.
 */
public class FCMReceiver extends FirebaseMessagingService
{
	@Override public void onMessageReceived(RemoteMessage message)
	{
		Engage.onFCMMessageReceived(this, message);
	}

	@Override public void onNewToken(String token)
	{
		// A null or empty token is dropped, so Engage never receives one.
		if (!TextUtils.isEmpty(token))
		{
			String.format(Locale.US, "onNewToken called. Received new FCM token: %s", token);
			Engage.onFCMTokenRefresh(this, token);
		}
	}
}
