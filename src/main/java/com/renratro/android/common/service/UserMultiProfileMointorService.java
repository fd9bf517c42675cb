/*
 * Keeps a UserSwitchReceiver registered for user foreground and background broadcasts for as long
 * as this service is alive. The receiver is registered in onCreate and unregistered in onDestroy.
 * The service refuses binding, so it must be started rather than bound.
 */
package com.renratro.android.common.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.renratro.android.common.receiver.UserSwitchReceiver;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class UserMultiProfileMointorService extends Service
{
	private static final Logger logger = LoggerFactory.getLogger(UserMultiProfileMointorService.class);

	UserSwitchReceiver userSwitchReceiver =null;

	/**
	 * The user-switch action constants belong to a newer API level than the minimum, hence the
	 * InlinedApi suppression.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate()
	{
		super.onCreate();
		logger.debug("UserMultiProfileMointorService onCreate ");
		userSwitchReceiver= new UserSwitchReceiver();
		IntentFilter userFilter = new IntentFilter();
		userFilter.addAction(Intent.ACTION_USER_FOREGROUND);
		userFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        getApplicationContext().registerReceiver(userSwitchReceiver, userFilter);
	}

	@Override
	public void onDestroy() {
		logger.debug("UserMultiProfileMointorService onDestroy ");
		super.onDestroy();
		getApplicationContext().unregisterReceiver(userSwitchReceiver);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
