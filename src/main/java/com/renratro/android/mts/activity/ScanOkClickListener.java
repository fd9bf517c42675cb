package com.renratro.android.mts.activity;

import android.view.View;

/**
 * The OK button of the health scan question: starts the scan.
 */
class ScanOkClickListener implements View.OnClickListener {
	private final HealthScanNotification activity;

	ScanOkClickListener(HealthScanNotification activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startScanAndFinish();
	}
}
