package com.renratro.android.mts.activity;

/**
 * Switches the app details list between the installed and the system apps; the button of the
 * list shown is turned off.
 */
final class AppListSwitch {
	private AppListSwitch() {
	}

	static void show(AppDetailsActivity activity, boolean systemApps) {
		activity.installedAppsButton.setEnabled(systemApps);
		activity.systemAppsButton.setEnabled(!systemApps);
		if (activity.adapter != null) {
			activity.adapter.setStorageMode(systemApps);
			activity.adapter.reloadData();
			activity.adapter.notifyDataSetChanged();
		}
	}
}
