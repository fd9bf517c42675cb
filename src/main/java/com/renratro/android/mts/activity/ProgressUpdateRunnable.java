package com.renratro.android.mts.activity;

/**
 * Shows one progress step on its row, on the UI thread.
 */
class ProgressUpdateRunnable implements Runnable {
	private final HealthScanMultiProgressActivity.ScanProgressRow row;
	private final int percent;
	private final Object detail;

	ProgressUpdateRunnable(HealthScanMultiProgressActivity.ScanProgressRow row, int percent, Object detail) {
		this.row = row;
		this.percent = percent;
		this.detail = detail;
	}

	@Override
	public void run() {
		row.updateProgress(percent, detail);
	}
}
