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
}
