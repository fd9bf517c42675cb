package com.zenrivio.wifiprotection;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenrivio.debug.Tracer;

public class ARPUtils {

	private ARPUtils() {

	}

	/**
	 * Disconnect wifi
	 * 
	 * @param wifiManager
	 */
	public static void disconnectWiFi(WifiManager wifiManager) {

		final String TAG = "ARPUtils";
		// The id is read before disconnect(), while it is still known, and then used for both
		// disableNetwork and removeNetwork. saveConfiguration() runs last so that the removal is persisted.
		int netId = wifiManager.getConnectionInfo().getNetworkId();
		wifiManager.disconnect();

		if (Tracer.isLoggable(TAG, Log.INFO)) {
			Tracer.i(TAG, wifiManager.getConnectionInfo().toString());
		}

		boolean disablePrimeWifi = wifiManager.disableNetwork(netId);

		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "disableNetwork return = " + disablePrimeWifi);
		}

		boolean removePrimeWifi = wifiManager.removeNetwork(netId);
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "removeNetwork return = " + removePrimeWifi);
		}
		wifiManager.saveConfiguration();

	}
}
