package com.renratro.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.util.AgentUtil;
import com.renratro.android.common.util.ServiceStarter;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class UserSwitchReceiver extends BroadcastReceiver {

	private static final Logger logger = LoggerFactory.getLogger(UserSwitchReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("UserSwitchReceiver Received Action " + intent.getAction());
		Bundle extras = intent.getExtras();
		// Extras must be present. If the user handle is absent, getInt falls back to 0.
		int newUserID = extras.getInt(Intent.EXTRA_USER_HANDLE);

		final AppSettings settings = AppSettings.getInstance(context);

		// A switch to the background is only logged.
		if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
			logger.debug("background userID: " + newUserID);
		}
		else if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)) {
			logger.debug("forground userID : " + newUserID);

			// Emergency mode running
			if (AgentUtil.isEmergencyModeRunning(context)) {
				// Registered with Server
				if (settings.isRegistered()) {
					// request for status
					String lastAction = AgentUtil.getLastAction(context);
					// A null last action counts as "not wiped". Status is requested unless the
					// last action mentions "wipefactory".
					if (lastAction == null || lastAction != null && !lastAction.contains("wipefactory")) {
						AgentUtil.requestStatus(context);
					}
					// scheduling a daily ping alarm
					BaseBootBroadcastReceiver.scheduleRegistrationAlarm(context);
				}
				else {
					// Daily ping alarm
					AgentUtil.scheduleDailyPing(context);
				}
				// Handle offline lock and erase
				BaseBootBroadcastReceiver.handleLockAndErase(context, settings);
			}
			else {
				// Outside emergency mode, a foreground switch starts the regular services.
				ServiceStarter.startServices(context);
			}
		}
	}
}
