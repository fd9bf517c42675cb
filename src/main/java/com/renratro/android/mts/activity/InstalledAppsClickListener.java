package com.renratro.android.mts.activity;

import android.view.View;

/**
 * The installed apps button of the app details screen: lists the apps the user installed.
 */
class InstalledAppsClickListener implements View.OnClickListener {
	private final AppDetailsActivity activity;

	InstalledAppsClickListener(AppDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppListSwitch.show(activity, false);
	}
}
