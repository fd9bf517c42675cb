package com.renratro.android.mts.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.mts.apps.AppInfo;

/**
 * The uninstall button of an app on the performance list: asks the system to remove the app; the
 * screen checks the outcome when it comes back to the front.
 */
class UninstallAppClickListener implements View.OnClickListener {
	private final PerformanceDetailsActivity activity;
	private final AppInfo app;

	UninstallAppClickListener(PerformanceDetailsActivity activity, AppInfo app) {
		this.activity = activity;
		this.app = app;
	}

	@Override
	public void onClick(View v) {
		activity.selectedItem = app;
		activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.packageName)));
	}
}
