package com.renratro.android.mts.activity;

import android.view.View;

/**
 * The system apps button of the app details screen: lists the apps that came with the device.
 */
class SystemAppsClickListener implements View.OnClickListener {
	private final AppDetailsActivity activity;

	SystemAppsClickListener(AppDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppListSwitch.show(activity, true);
	}
}
