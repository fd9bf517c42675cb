/*
 * Each constant tests one AppInfo flag. ALL_APPS falls to the default and accepts every app, and
 * both SD card constants accept the same apps: those flagged as on the memory card.
 */
package com.renratro.android.mts.apps;

/**
 * Which of the scanned apps a list shows.
 */
public enum AppUsageFilter {
	RUNNING, INSTALLED_APPS, SYSTEM_APPS, ALL_APPS, INTERNAL_ONLY, SD_CARD_PRIMARY, SD_CARD_SECONDARY;

	boolean accepts(AppInfo app) {
		switch (this) {
		case RUNNING:
			return app.running;
		case INSTALLED_APPS:
			return !app.system;
		case SYSTEM_APPS:
			return app.system;
		case INTERNAL_ONLY:
			return !app.isOnMemoryCard();
		case SD_CARD_PRIMARY:
		case SD_CARD_SECONDARY:
			return app.isOnMemoryCard();
		default:
			return true;
		}
	}
}
