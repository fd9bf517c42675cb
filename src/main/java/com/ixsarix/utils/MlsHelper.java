package com.ixsarix.utils;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/**
 * The MLS activation (a serial key or install id instead of typed credentials): whether it is on,
 * and its start, at the MLS quick tour.
 */
public final class MlsHelper {

	private MlsHelper() {
	}

	public static boolean shouldUseMls(Context context) {
		return SettingsStore.getInstance(context).isMlsEnabled();
	}

	public static void startMls(Activity activity) {
		activity.startActivity(QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntentObj(activity));
	}
}
