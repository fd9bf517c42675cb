package com.renratro.android.mts.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

/**
 * Stops an app asked for on the device: ends its background processes, then tells the result
 * screens to refresh.
 */
class StopWorker extends Thread {
	final Context context;
	final String packageName;

	StopWorker(Context context, String packageName) {
		super("StopApp");
		this.context = context.getApplicationContext();
		this.packageName = packageName;
	}

	@Override
	public void run() {
		stop(context, packageName);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_RESULTS_UPDATED"));
	}

	/** Ends the app's background processes; true when none of its processes runs afterwards. */
	static boolean stop(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(packageName);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName)) {
					return false;
				}
			}
		}
		return true;
	}
}
