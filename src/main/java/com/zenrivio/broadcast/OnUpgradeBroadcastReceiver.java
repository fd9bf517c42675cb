/*
 * Starts a listener service as a foreground service when an upgrade broadcast arrives, but only on
 * Android O and later, when the settings flag is enabled and
 * CommonPhoneUtils.isMipsServiceAvailable returns false.
 */
package com.zenrivio.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;

public class OnUpgradeBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "OnUpgradeBroadcast";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(LOG_TAG, "Received upgrade broadcast");
		SettingsStore settingsStore = SettingsStore.getInstance(context.getApplicationContext());
		boolean isUpgradeBroadcastEnabled = settingsStore.isUpgradeBroadcastEnabled();
		// startForegroundService exists only from O, so on older versions the broadcast is just
		// logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isUpgradeBroadcastEnabled &&
				!CommonPhoneUtils.isMipsServiceAvailable(context)) {
			if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
				Logger.d(LOG_TAG, "starting foreground service on upgrade");
			}
			Intent brodcastListeningServiceIntent = IntentFactory.createIntent(context,
					"com.zenrivio.system.broadcast.listener");
			context.startForegroundService(brodcastListeningServiceIntent);
		}
	}
}
