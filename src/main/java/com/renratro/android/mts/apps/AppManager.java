package com.renratro.android.mts.apps;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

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
	private Map<String, AppInfo> apps = new LinkedHashMap<String, AppInfo>();

	public static AppManager getInstance() {
		return instance;
	}

	public synchronized int getScannedAppCount() {
		return apps.size();
	}

	public synchronized List<AppInfo> getApps(AppUsageFilter filter) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		for (AppInfo app : apps.values()) {
			if (filter.accepts(app)) {
				list.add(app);
			}
		}
		return list;
	}

	/**
	 * Reads the device memory, the installed apps and which of them run, with the memory their
	 * processes hold.
	 */
	public void scan(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memory);

		PackageManager pm = context.getPackageManager();
		Map<String, AppInfo> found = new LinkedHashMap<String, AppInfo>();
		for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
			AppInfo app = new AppInfo();
			app.packageName = ai.packageName;
			CharSequence label = pm.getApplicationLabel(ai);
			app.label = label == null ? ai.packageName : label.toString();
			app.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			found.put(ai.packageName, app);
		}

		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				Debug.MemoryInfo[] info = am.getProcessMemoryInfo(new int[] { process.pid });
				int pss = info != null && info.length > 0 && info[0] != null ? info[0].getTotalPss() : 0;
				String[] packages = process.pkgList != null ? process.pkgList : new String[] { process.processName };
				for (String pkg : packages) {
					AppInfo app = found.get(pkg);
					if (app != null) {
						app.running = true;
						app.memoryKb += pss;
					}
				}
			}
		}
		synchronized (this) {
			memoryStats = memory;
			apps = found;
		}
	}

	/** Drops an app the user removed since the scan. */
	public synchronized void remove(String packageName) {
		apps.remove(packageName);
	}
}
