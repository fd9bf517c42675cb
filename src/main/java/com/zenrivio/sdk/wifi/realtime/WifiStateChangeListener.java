/*
 * Forwards each received broadcast action to WifiStateService as a start intent tagged with a
 * per-instance key. The service finds this listener's scan strategy and observer under that key
 * until unregister is called.
 */
package com.zenrivio.sdk.wifi.realtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.wifi.ScanObserver;
import com.zenrivio.sdk.wifi.ScanStrategy;

/**
 * WifiStateChangeListener listens to Wifi state event. Application should register this listener to
 * get the event for scanning.
 */
public class WifiStateChangeListener extends BroadcastReceiver {

	/**
	 * Unique per instance because it joins the creation time with a random UUID, so several
	 * listeners can be registered with the service at once.
	 */
	private final String callerKey;

	public WifiStateChangeListener(ScanStrategy scanStrategy, ScanObserver scanObserver) {
		callerKey = "key_" + System.currentTimeMillis() + "_" + UUID.randomUUID();
		WifiStateService.register(callerKey, new WifiStateService.ScanRegistration(scanStrategy, scanObserver));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) return;

		Tracer.d("ChangeListener", "WifiStateReceiver:" + intent.getAction());

		Intent serviceIntent = new Intent(context, WifiStateService.class);
		serviceIntent.setAction(WifiStateService.ACTION);
		serviceIntent.putExtra(WifiStateService.KEY_ACTION, intent.getAction());
		serviceIntent.putExtra(WifiStateService.KEY_CALLER_KEY, callerKey);

		// startService can throw if the platform refuses to start the service; the broadcast is
		// then dropped after logging.
		try {
			context.startService(serviceIntent);
		} catch (Exception e) {
			Tracer.i("ChangeListener", "Exception while starting WifiStateService" + e.getMessage());
		}
	}

	/**
	 * Removes only the service-side registration; unregistering this receiver from its Context is
	 * a separate step.
	 */
	public void unregister() {
		WifiStateService.unregister(callerKey);
	}
}
