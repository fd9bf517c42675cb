/*
 * Holds the result of a health scan. scan builds a fresh AppInfo map keyed by package name and a
 * new memory snapshot, then swaps both in under the instance lock. Readers going through the
 * synchronized getters therefore see either the old scan or the new one whole. Until the first
 * scan the map is empty, and each usage figure is an integer percent of the total over all
 * installed apps.
 */
package com.renratro.android.mts.apps;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The apps and memory found by the last health scan.
 */
public class AppManager {
	private static final AppManager instance = new AppManager();

	public ActivityManager.MemoryInfo memoryStats = new ActivityManager.MemoryInfo();
	/**
	 * The linked map keeps the order in which the package manager listed the apps, so getApps
	 * returns them in that order.
	 */
	private Map<String, AppInfo> apps = new LinkedHashMap<String, AppInfo>();

	public static AppManager getInstance() {
		return instance;
	}

	public synchronized int getScannedAppCount() {
		return apps.size();
	}

	/** The scanned apps the filter accepts; no filter gives them all. */
	public synchronized List<AppInfo> getApps(AppUsageFilter filter) {
		// A new list is built on each call, but the AppInfo objects in it are the stored ones, so
		// changes to them are seen by every reader.
		List<AppInfo> list = new ArrayList<AppInfo>();
		for (AppInfo app : apps.values()) {
			if (filter == null || filter.accepts(app)) {
				list.add(app);
			}
		}
		return list;
	}

	/**
	 * Reads the device memory, the installed apps and which of them run; each app's memory (its
	 * processes' proportional set size), battery (time in front over the last day, from the usage
	 * stats) and storage (its package files) as a share of all apps.
	 */
	public void scan(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memory);

		PackageManager pm = context.getPackageManager();
		Map<String, AppInfo> found = new LinkedHashMap<String, AppInfo>();
		Map<String, Long> storage = new LinkedHashMap<String, Long>();
		Map<String, Long> memoryKb = new LinkedHashMap<String, Long>();
		Map<String, Long> foreground = new LinkedHashMap<String, Long>();
		for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
			AppInfo app = new AppInfo();
			app.packageName = ai.packageName;
			CharSequence label = pm.getApplicationLabel(ai);
			app.appName = label == null ? ai.packageName : label.toString();
			app.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			app.onMemoryCard = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
			found.put(ai.packageName, app);
			// Storage is only the length of the app's source file; an app with no source dir
			// counts as 0 bytes.
			storage.put(ai.packageName, ai.sourceDir == null ? 0L : new File(ai.sourceDir).length());
		}

		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				Debug.MemoryInfo[] info = am.getProcessMemoryInfo(new int[] { process.pid });
				// Total PSS in kilobytes for this one pid, or 0 when the system returns no info.
				int pss = info != null && info.length > 0 && info[0] != null ? info[0].getTotalPss() : 0;
				// Without a package list, the process name is tried as a package name; names that
				// match no installed app are skipped.
				String[] packages = process.pkgList != null ? process.pkgList : new String[] { process.processName };
				for (String pkg : packages) {
					AppInfo app = found.get(pkg);
					if (app != null) {
						app.running = true;
						// A package running in several processes gets the sum of their PSS; a
						// process shared by several packages adds its whole PSS to each of them.
						memoryKb.put(pkg, (memoryKb.containsKey(pkg) ? memoryKb.get(pkg) : 0L) + pss);
					}
				}
			}
		}

		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		if (usm != null) {
			long now = System.currentTimeMillis();
			// Daily buckets over the last 24 hours; a package can appear in more than one bucket,
			// so last use takes the maximum and foreground time is added up.
			for (UsageStats stats : usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 24L * 3600 * 1000, now)) {
				AppInfo app = found.get(stats.getPackageName());
				if (app != null) {
					app.lastUsedTime = Math.max(app.lastUsedTime, stats.getLastTimeUsed());
					Long time = foreground.get(stats.getPackageName());
					foreground.put(stats.getPackageName(), (time == null ? 0L : time) + stats.getTotalTimeInForeground());
				}
			}
		}
		long totalStorage = sum(storage);
		long totalMemory = sum(memoryKb);
		long totalForeground = sum(foreground);
		for (AppInfo app : found.values()) {
			app.storageUsage = share(storage.get(app.packageName), totalStorage);
			app.memoryUsage = share(memoryKb.get(app.packageName), totalMemory);
			app.batteryUsage = share(foreground.get(app.packageName), totalForeground);
		}
		// Only the swap is locked, so the slow gathering above does not block the getters.
		synchronized (this) {
			memoryStats = memory;
			apps = found;
		}
	}

	/** Drops an app the user removed since the scan. */
	public synchronized void removeApp(String packageName) {
		apps.remove(packageName);
	}

	private static long sum(Map<String, Long> values) {
		long total = 0;
		for (Long value : values.values()) {
			total += value;
		}
		return total;
	}

	private static int share(Long value, long total) {
		// Integer percent rounded down: 300 of a 1200 total gives 25; a missing entry or a zero
		// total gives 0.
		return value == null || total <= 0 ? 0 : (int) (value * 100 / total);
	}

	/** The scanned app of the package; null when the last scan did not find it. */
	public synchronized AppInfo getAppInfo(String packageName) {
		return apps.get(packageName);
	}
}
