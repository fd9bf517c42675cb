package com.ixsarix.utils;

import android.content.Context;

import com.ixsarix.managers.DeviceAdminManager;

/**
 * The app's start: while device admin is on, the screen watch that wakes the monitoring (as after
 * a boot).
 */
public final class AppInitializer {
	private AppInitializer() {
	}

	public static void initialize(Context context) {
		if (DeviceAdminManager.getInstance(context).isAdminActive()) {
			CommonPhoneUtils.registerScreenReceiver(context, false);
		}
	}
}
