/*
 * Answers whether the device is online by delegating to the command service's network check.
 */
package com.ixsarix.utils;

import android.content.Context;

import com.zenrivio.commandService.NetworkUtils;

/**
 * Whether the device is online.
 */
public class ConnectivityUtils {

	public static boolean isAvailable(Context context) {
		return NetworkUtils.isNetworkAvailable(context);
	}
}
