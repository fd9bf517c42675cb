package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.notificationtray.NotificationCenter;

/**
 * The package broadcasts' data ("package:name").
 */
public class PackageUtils {

	public static boolean isValidData(String data) {
		return data != null && data.startsWith("package:") && data.length() > "package:".length();
	}

	/** The buy notification raised for the earlier package event goes. */
	public static void clearNotification(Context context) {
		NotificationCenter.getInstance(context).cancel(context.getResources().getInteger(R.integer.ws_ntf_buy_prior), true);
	}
}
