package com.renratro.android.pss.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import java.util.HashMap;

public class InstallAppService extends IntentService {
	private final AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("InstallAppService");

	public InstallAppService() {
		super(InstallAppService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra yields null, which the format below turns into id=null.
		String applicationId = intent.getStringExtra("applicationId");
		// Tracked before the store opens, so the event is recorded even if startActivity throws.
		trackInstallApp(applicationId);
		String appStoreUrl =  String.format("market://details?id=%s", applicationId);
		Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
		// NEW_TASK is needed because a service has no task to start an activity into.
		appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(appStoreIntent);
	}

	private void trackInstallApp(String applicationId) {
		HashMap<String, Object> trackingParams = new HashMap<String, Object>();
		trackingParams.put("applicationId", applicationId);
		dispatcher.dispatch("InstallApp", trackingParams);
	}
}
