package com.renratro.android.common.ui.mts;

import android.view.View;

/**
 * The cancel button of the health scan question: the scan is declined.
 */
class HealthScanCancelListener implements View.OnClickListener {
	private final HealthScanNotification activity;

	HealthScanCancelListener(HealthScanNotification activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.cancelScan();
	}
}
