package com.renratro.android.mts.activity;

import com.renratro.android.mts.util.ScanListener;

/**
 * Moves the progress screen on to the results once the overall scan completes.
 */
class HealthScanListener implements ScanListener {
	private final HealthScanMultiProgressActivity activity;

	HealthScanListener(HealthScanMultiProgressActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgress(int percent, Object detail) {
		if (percent == 100) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.openScanResults();
				}
			});
		}
	}
}
