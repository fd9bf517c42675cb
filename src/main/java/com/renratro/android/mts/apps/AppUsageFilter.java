package com.renratro.android.mts.apps;

/**
 * Which of the scanned apps a list shows.
 */
public enum AppUsageFilter {
	RUNNING, INSTALLED_APPS, SYSTEM_APPS;

	boolean accepts(AppInfo app) {
		switch (this) {
		case RUNNING:
			return app.running;
		case INSTALLED_APPS:
			return !app.system;
		default:
			return app.system;
		}
	}
}
