/*
 * Holds the process-wide online flag and the set of NetworkCallback listeners. init seeds the flag
 * once from the active network, NetworkChangeReceiver updates it and calls notifierListener on
 * each transition, and callers read it through isOnline.
 */
package com.evdedex.mobile.android.networking;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdedex.mobile.android.LPMobileLog;

import java.util.HashSet;

public class NetworkConnectionHandler
{
	private static NetworkConnectionHandler instance = new NetworkConnectionHandler();
	/**
	 * A set, so registering the same callback twice still gives one notification per change.
	 */
	private HashSet<NetworkCallback> listeners = new HashSet<NetworkCallback>();

	/**
	 * Null means not yet known; it stays null until init or the receiver sets it.
	 */
	private Boolean isOnline = null;

	public static NetworkConnectionHandler getInstance()
	{
		return instance;
	}

	private NetworkConnectionHandler()
	{
	}

	/**
	 * Calls every listener synchronously on the caller's thread.
	 */
	protected void notifierListener(boolean connected)
	{
		for(NetworkCallback callBack : listeners)
		{
			callBack.onNetworkStateChange(connected);
		}
	}

	public void register(NetworkCallback callback)
	{
		if(LPMobileLog.isDebug())
			LPMobileLog.d("NetworkConnectionHandler register callback = " + callback.getClass());
		listeners.add(callback);
	}

	public boolean unregister(NetworkCallback callback)
	{
		if(LPMobileLog.isDebug())
			LPMobileLog.d("NetworkConnectionHandler unregister callback = " + callback.getClass());
		return listeners.remove(callback);
	}

	public boolean isOnline()
	{
		// An unknown state reads as offline.
		return isOnline == null ? false : isOnline;
	}

	protected void setIsOnline(boolean status)
	{
		LPMobileLog.i("setIsOnline to " + status);
		isOnline = status;
	}

	public void init(ContextWrapper contextWrapper)
	{
		if(LPMobileLog.isDebug())
			LPMobileLog.d("Start NetworkConnectionHandler init isOnline = " + isOnline);
		// Runs only while the state is unknown, so a value already set by a broadcast is not
		// overwritten.
		if(isOnline == null)
		{
			ConnectivityManager conMan = (ConnectivityManager) contextWrapper.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conMan.getActiveNetworkInfo();
			if(info != null && info.isConnected())
			{
				setIsOnline(true);
			}
			else
				setIsOnline(false);

			if(LPMobileLog.isDebug())
				LPMobileLog.d("In NetworkConnectionHandler init set isOnline to " + isOnline);
		}
	}
}
