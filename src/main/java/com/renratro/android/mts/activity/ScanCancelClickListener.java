package com.renratro.android.mts.activity;

import android.view.View;

/**
 * The cancel button of the health scan question: the scan is declined.
 */
class ScanCancelClickListener implements View.OnClickListener {
	private final HealthScanNotification activity;

	ScanCancelClickListener(HealthScanNotification activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.cancelScan();
	}
}
