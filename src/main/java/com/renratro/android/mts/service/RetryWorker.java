package com.renratro.android.mts.service;

import com.renratro.android.common.application.BaseApplication;
import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.util.AppUsageUtils;

/**
 * Tries once more to stop an app still running after a remediation and reports how it ended.
 */
class RetryWorker extends Thread {
	private final AppInfo app;

	RetryWorker(JSONUploaderService.ResultReceiver receiver) {
		super("RemediationRetry");
		this.app = receiver.config;
	}

	@Override
	public void run() {
		BaseApplication context = BaseApplication.getInstance();
		app.running = !StopWorker.stop(context, app.packageName);
		if (app.running) {
			AppUsageUtils.reportResult(context, app.packageName, app.appName, app.hash, null, "failed");
		} else {
			AppUsageUtils.reportSuccess(context, app.packageName, app.appName, app.hash, null);
		}
	}
}
