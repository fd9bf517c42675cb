package com.ixsarix.managers;

import android.content.Context;
import android.location.LocationManager;

import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.notificationtray.NotificationCenter;

/**
 * Reminds the user to turn location on, so that a lost phone can be found.
 */
public class LocReminderMgr {

	public static void scheduleReminder(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null && !lm.isLocationEnabled()) {
			NotificationCenter.getInstance(context).show(context.getResources().getInteger(R.integer.ws_ntf_location_reminder_id),
					context.getString(R.string.ws_location_reminder));
		}
	}
}
