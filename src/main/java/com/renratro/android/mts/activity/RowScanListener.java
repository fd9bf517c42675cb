/*
 * Forwards each progress report of one scan to that row's postProgress.
 */
package com.renratro.android.mts.activity;

import com.renratro.android.mts.util.ScanListener;

/**
 * Passes a scan's progress to its row on the progress screen.
 */
class RowScanListener implements ScanListener {
	private final HealthScanMultiProgressActivity activity;
	private final HealthScanMultiProgressActivity.ScanProgressRow row;

	RowScanListener(HealthScanMultiProgressActivity activity, HealthScanMultiProgressActivity.ScanProgressRow row) {
		this.activity = activity;
		this.row = row;
	}

	@Override
	public void onProgress(int percent, Object detail) {
		// Reports that arrive after the activity has started finishing are dropped, so a closing
		// screen's rows are not updated.
		if (!activity.isFinishing()) {
			row.postProgress(percent, detail);
		}
	}
}
