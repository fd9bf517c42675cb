package com.renratro.android.mts.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renratro.android.mts.R;

/**
 * The battery row of the scan progress screen.
 */
class BatteryProgressRow extends HealthScanMultiProgressActivity.ScanProgressRow {

	BatteryProgressRow(HealthScanMultiProgressActivity activity) {
		activity.super();
		bind(this, activity.findViewById(R.id.health_scan_battery_row), false);
		scanResultModel = activity.scanManager.getBatteryScan();
	}

	/** Takes a row's views from its layout; only a row with a file line keeps its fileText. */
	static void bind(HealthScanMultiProgressActivity.ScanProgressRow row, View view, boolean withFile) {
		row.progressIcon = view.findViewById(R.id.scan_progress_icon);
		row.statusText = view.findViewById(R.id.scan_progress_status);
		row.progressBar = view.findViewById(R.id.scan_progress_bar);
		row.completeIcon = view.findViewById(R.id.scan_complete_icon);
		row.fileText = withFile ? (TextView) view.findViewById(R.id.scan_progress_file) : null;
	}
}
