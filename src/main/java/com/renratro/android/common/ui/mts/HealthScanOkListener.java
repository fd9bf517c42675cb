package com.renratro.android.common.ui.mts;

import android.view.View;

/**
 * The OK button of the health scan question: starts the scan.
 */
class HealthScanOkListener implements View.OnClickListener {
	private final HealthScanNotification activity;

	HealthScanOkListener(HealthScanNotification activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startScan();
	}
}
