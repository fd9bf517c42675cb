package com.renratro.android.mts.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes an after-scan screen in front when the results change; a new scan makes its results
 * stale, so the screen closes.
 */
class ScanBroadcastReceiver extends BroadcastReceiver {
	private final BaseAfterScanActivity activity;

	ScanBroadcastReceiver(BaseAfterScanActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("ACTION_SCAN_STARTED".equals(intent.getAction())) {
			activity.finish();
		} else if (activity.resumed) {
			activity.getApplicationHeaderView();
		}
	}
}
