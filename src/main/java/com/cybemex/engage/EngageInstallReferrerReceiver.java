/*
 * Handles the Play Store install-referrer broadcast. For the matching action, it URL-decodes the
 * non-empty "referrer" extra as UTF-8 and passes it to Engage.onInstallReferrer. It logs and
 * ignores any other action.
 */
package com.cybemex.engage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Receiver for handling install referral info from Google Play.  This receiver is invoked when an
 * app is installed from Google Play.
 */
public class EngageInstallReferrerReceiver extends BroadcastReceiver
{
	private static final String TAG = "ENG-InstallReferrerRcvr";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Calling the method on the constant makes a null action fall through to the warning
		// branch.
		if ("com.android.vending.INSTALL_REFERRER".equalsIgnoreCase(intent.getAction()))
		{
			String referrer = intent.getStringExtra("referrer");
			// A missing or empty referrer is dropped without a log.
			if(!TextUtils.isEmpty(referrer))
			{
				try{
					referrer = URLDecoder.decode(referrer, StandardCharsets.UTF_8.name());
				}
				catch (UnsupportedEncodingException | IllegalArgumentException encodingException)
				{
					Log.e(TAG, "Error Url decoding referrer",encodingException);
					// URLDecoder throws IllegalArgumentException on malformed percent escapes, so
					// Uri.decode is used as a fallback instead of losing the referrer.
					referrer = Uri.decode(referrer);
				}
				Engage.onInstallReferrer(referrer);
				String.format(Locale.US, "Received Google Play Referrer=%s", referrer);
				// This log line leaves out the referrer value.
				Log.i(TAG, "Received Google Play Referrer");
			}

		}
		else
		{
			Log.w(TAG, String.format(Locale.US, "Not processing install referrer. Invalid Action=%s", intent.getAction()));
		}
	}
}
