package com.renratro.android.mts.apps;

import java.util.Comparator;

/**
 * Orders scanned apps by one finding, the largest first (by name: alphabetically); getValue gives
 * the finding a list shows for each app.
 */
public enum AppComparator implements Comparator<AppInfo> {
	BY_NAME, BY_MEMORY, BY_BATTERY, BY_STORAGE, BY_LAST_USED, PERFORMANCE;

	public double getValue(AppInfo app) {
		switch (this) {
		case BY_MEMORY:
			return app.memoryUsage;
		case BY_BATTERY:
			return app.batteryUsage;
		case BY_STORAGE:
			return app.storageUsage;
		case BY_LAST_USED:
			return app.lastUsedTime;
		case PERFORMANCE:
			return app.memoryUsage + app.batteryUsage + app.storageUsage;
		default:
			return 0;
		}
	}

	@Override
	public int compare(AppInfo a, AppInfo b) {
		if (this == BY_NAME) {
			return String.valueOf(a.appName).compareToIgnoreCase(String.valueOf(b.appName));
		}
		return Double.compare(getValue(b), getValue(a));
	}
}
