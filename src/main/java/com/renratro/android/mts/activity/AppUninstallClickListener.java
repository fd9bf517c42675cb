package com.renratro.android.mts.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The uninstall button of an app on the app details list: asks the system to remove the app; the
 * list is read again when the screen comes back to the front.
 */
class AppUninstallClickListener implements View.OnClickListener {
	private final String packageName;

	AppUninstallClickListener(AppDetailsActivity.AppAdapter adapter, String packageName) {
		this.packageName = packageName;
	}

	@Override
	public void onClick(View v) {
		v.getContext().startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}
}
