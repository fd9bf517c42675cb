/*
 * Runs on its own thread. Looks up the package among the last scan's apps for its display name and
 * hash, stops it with StopWorker.stop, then reports success or a failed result tagged with the
 * server's action id.
 */
package com.renratro.android.mts.service;

import android.content.Context;

import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.apps.AppUsageFilter;
import com.renratro.android.mts.util.AppUsageUtils;

/**
 * Stops an app the server asked to stop and reports the result for the server's action.
 */
class RemediationWorker extends Thread {
	private final Context context;
	private final String packageName;
	private final String actionId;

	RemediationWorker(Context context, String packageName, String actionId) {
		super("Remediation");
		this.context = context.getApplicationContext();
		this.packageName = packageName;
		this.actionId = actionId;
	}

	@Override
	public void run() {
		// Falls back to the package name and a null hash when the last scan did not list the
		// package.
		String name = packageName;
		String hash = null;
		for (AppInfo app : AppManager.getInstance().getApps(AppUsageFilter.ALL_APPS)) {
			if (app.packageName.equals(packageName)) {
				name = app.appName;
				hash = app.hash;
			}
		}
		if (StopWorker.stop(context, packageName)) {
			AppUsageUtils.reportSuccess(context, packageName, name, hash, actionId);
		} else {
			AppUsageUtils.reportResult(context, packageName, name, hash, actionId, "failed");
		}
	}
}
