package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

/**
 * The app's own start-up settings.
 */
public class AppUtils {

	/** The build protects the device from its install, with no setup step: it starts itself again after a disconnect. */
	public static boolean isProtectByDefault(Context context) {
		return ConfigManager.getInstance(context).getStoredBoolean("protect_by_default");
	}
}
