package com.renratro.android.mts.apps;

/**
 * One installed app as the last scan found it: whether a process of it runs, and the memory
 * (proportional set size, kB) its processes hold.
 */
public class AppInfo {
	public String packageName;
	public String label;
	public boolean system;
	public boolean running;
	public long memoryKb;

	/** Only a running app that is not part of the system can be stopped. */
	public boolean canBeStopped() {
		return running && !system;
	}
}
