package com.renratro.android.mts.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.mts.apps.AppInfo;

/**
 * The uninstall button of an app on the storage list: asks the system to remove the app; the
 * screen checks the outcome when it comes back to the front.
 */
class RemoveButtonListener implements View.OnClickListener {
	private final StorageDetailsActivity activity;
	private final AppInfo app;

	RemoveButtonListener(StorageDetailsActivity activity, AppInfo app) {
		this.activity = activity;
		this.app = app;
	}

	@Override
	public void onClick(View v) {
		activity.pendingApp = app;
		activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.packageName)));
	}
}
