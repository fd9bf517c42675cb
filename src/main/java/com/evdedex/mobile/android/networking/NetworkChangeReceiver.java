/*
 * Turns connectivity broadcasts into online and offline notifications on the shared
 * NetworkConnectionHandler. A connected active network marks the handler online and notifies its
 * listeners with true. Otherwise the handler is marked offline and notified with false only when
 * neither Wi-Fi nor mobile is connected or connecting. A static flag shared by all instances
 * decides whether a broadcast is a real change.
 */
package com.evdedex.mobile.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdedex.mobile.android.LPMobileLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	/**
	 * Holds the last reported state and starts as online. compareAndSet makes listeners hear each
	 * change once, so repeated broadcasts notify nobody; a connect is reported while the handler is offline.
	 */
	private static AtomicBoolean state = new AtomicBoolean(true);

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		NetworkConnectionHandler networkConnectionHandler = NetworkConnectionHandler.getInstance();
		if(LPMobileLog.isDebug())
			LPMobileLog.d("Network connectivity change");

		// Broadcasts that carry no extras are ignored, so neither the flag nor the handler
		// changes.
		if(intent.getExtras() != null)
		{
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
			if(activeNetwork != null && activeNetwork.isConnected())
			{
				if(state.compareAndSet(false, true) || !networkConnectionHandler.isOnline())
				{
					LPMobileLog.i("<NetworkChangeReceiver> Network " + activeNetwork.getTypeName() + " connected");
					networkConnectionHandler.setIsOnline(true);
					networkConnectionHandler.notifierListener(true);
				}

			}
			else
			{
				// Offline is declared only when both Wi-Fi and mobile are neither connected nor
				// connecting, so a network that is still connecting does not count as a loss.
				NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if((wifiInfo == null || !wifiInfo.isConnectedOrConnecting()) && (mobileInfo == null || !mobileInfo.isConnectedOrConnecting()))
				{
					// The handler's own online flag is not checked here, so only the first
					// broadcast that moves the flag from online to offline notifies listeners.
					if(state.compareAndSet(true, false))
					{
						LPMobileLog.i("<NetworkChangeReceiver> There's no network connectivity");
						networkConnectionHandler.setIsOnline(false);
						networkConnectionHandler.notifierListener(false);
					}
				}
			}
		}
	}
}
