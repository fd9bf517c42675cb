/*
 * Progress row for the memory scan, showing the scan manager's memory scan.
 */
package com.renratro.android.mts.activity;

import com.renratro.android.mts.R;

/**
 * The memory row of the scan progress screen.
 */
class MemoryProgressRow extends HealthScanMultiProgressActivity.ScanProgressRow {

	MemoryProgressRow(HealthScanMultiProgressActivity activity) {
		// ScanProgressRow is an inner class of the activity, so it needs this enclosing instance.
		activity.super();
		BatteryProgressRow.bind(this, activity.findViewById(R.id.health_scan_memory_row), false);
		scanResultModel = activity.scanManager.getMemoryScan();
	}
}
