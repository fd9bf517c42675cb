/*
 * Forwards a connectivity-change broadcast to a caller-supplied service class. It does so only
 * while Wi-Fi protection and the connection checker are both enabled, and the device is on Wi-Fi
 * or has lost connectivity.
 */
package com.zenrivio.api;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrivio.utils.ConnectionChecker;
import com.zenrivio.wifiprotection.WiFiManager;

public class WiFiProtectionAPI {
	public static void startWifiProtectionService(Context context, Intent intent, Class<?> cls) {
		// The intent must carry an action, because getAction() is dereferenced directly; any other
		// action is ignored.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			context = context.getApplicationContext();
			boolean connectionLost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			WiFiManager wmgr = WiFiManager.getInstance(context);
			if (wmgr.isWiFiProtectionEnabled() && ConnectionChecker.getInstance().isEnabled(context)) {
				NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// A connection on mobile data is skipped unless the broadcast also reports that
				// connectivity was lost.
				if((info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) || connectionLost) {
					Intent i = new Intent(context, cls);
					i.setAction(intent.getAction());
					i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, connectionLost);
					context.startService(i);
				}
			}
		}
	}
}
