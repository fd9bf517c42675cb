package com.ixsarix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Hands a web page to the browser.
 */
public class PermissionRequester {

	public static void request(Activity activity, String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			com.zenrivio.android.logging.Logger.e("PermissionRequester", "No browser for " + url, e);
		}
	}

	/** Opens the upgrade (uptrade) page of the user's plan in the browser. */
	public static void launchUptrade(Activity activity) {
		request(activity, CommonPhoneUtils.getUpgradeUrl(activity));
	}

	private static final String PREFS = "permission_requests";

	/** Forgets which permissions the user was already asked for. */
	public static void resetPermissionState(android.content.Context context) {
		context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** Without the location permission, reminds the user (once) that locating needs it. */
	public static void requestLocationPermission(android.content.Context context) {
		android.content.SharedPreferences asked = context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
		if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED && !asked.getBoolean("location", false)) {
			asked.edit().putBoolean("location", true).commit();
			com.zenrivio.notificationtray.NotificationCenter.getInstance(context).show(
					context.getResources().getInteger(com.zenrivio.ixsarix.resources.R.integer.ws_ntf_location_reminder_id),
					context.getString(com.zenrivio.ixsarix.resources.R.string.ws_location_permission_reminder));
		}
	}

	/**
	 * Without Wi-Fi for a Wi-Fi-only backup: the no-Wi-Fi popup, answered to the fragment under
	 * the request code (RESULT_CANCELED: go on over mobile data).
	 */
	public static void request(androidx.fragment.app.Fragment fragment, int requestCode) {
		Intent intent = QuaveVexIntents.NO_WIFI_POPUP.getIntentObj(fragment.getActivity())
				.putExtra("HAS_DATA_CONNECTIVITY", new com.zenrivio.android.network.NetworkChecker(fragment.getActivity()).isMobileConnected());
		try {
			fragment.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			com.zenrivio.android.logging.Logger.e("PermissionRequester", "No Wi-Fi popup", e);
		}
	}

	/** Sending the location on low battery needs the location permission: the reminder, as for locating. */
	public static void requestLowBatteryLocation(android.content.Context context) {
		requestLocationPermission(context);
	}

	/** Sending on low battery turned off: its location reminder goes. */
	public static void cancelLowBatteryLocation(android.content.Context context) {
		com.zenrivio.notificationtray.NotificationCenter.getInstance(context).cancel(
				context.getResources().getInteger(com.zenrivio.ixsarix.resources.R.integer.ws_ntf_location_reminder_id), false);
	}
}
