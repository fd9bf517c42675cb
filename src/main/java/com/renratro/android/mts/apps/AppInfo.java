package com.renratro.android.mts.apps;

/**
 * One installed app as the last scan found it: whether a process of it runs, and its share (in
 * percent of all scanned apps) of memory, battery (time in front) and storage.
 */
public class AppInfo {
	public String packageName;
	public String appName;
	public boolean system;
	public boolean onMemoryCard;
	public boolean running;
	public int memoryUsage;
	public int batteryUsage;
	public int storageUsage;
	public long lastUsedTime;
	/** The app's id in the events sent to the server. */
	public String hash;
	/** What the scan recommends doing with the app (stop, uninstall); null for nothing. */
	public String recommendation;

	/** Only a running app that is not part of the system can be stopped. */
	public boolean canBeStopped() {
		return running && !system;
	}

	/** A system app cannot be removed by the user. */
	public boolean cannotUninstall() {
		return system;
	}

	public boolean isOnMemoryCard() {
		return onMemoryCard;
	}

	/** A stop left the app running. */
	public boolean needsRetry() {
		return running;
	}
}
