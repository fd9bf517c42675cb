package com.renratro.android.mts.activity;

import com.renratro.android.mts.R;

/**
 * The storage row of the scan progress screen, the one with a line for the file being scanned.
 */
class StorageProgressRow extends HealthScanMultiProgressActivity.ScanProgressRow {

	StorageProgressRow(HealthScanMultiProgressActivity activity) {
		activity.super();
		BatteryProgressRow.bind(this, activity.findViewById(R.id.health_scan_storage_row), true);
		scanResultModel = activity.scanManager.getStorageScan();
	}
}
