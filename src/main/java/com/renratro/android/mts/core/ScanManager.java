package com.renratro.android.mts.core;

import android.content.Context;

import com.renratro.android.mts.scan.ScanResultModel;

/**
 * The progress models of the health scan: the overall scan and its battery, memory and storage
 * parts, shared by the scan worker and the progress screen.
 */
public class ScanManager {
	private static ScanManager instance;

	private final ScanResultModel overallScan = new ScanResultModel();
	private final ScanResultModel batteryScan = new ScanResultModel();
	private final ScanResultModel memoryScan = new ScanResultModel();
	private final ScanResultModel storageScan = new ScanResultModel();

	public static synchronized ScanManager getInstance(Context context) {
		if (instance == null) {
			instance = new ScanManager();
		}
		return instance;
	}

	public ScanResultModel getOverallScan() {
		return overallScan;
	}

	public ScanResultModel getBatteryScan() {
		return batteryScan;
	}

	public ScanResultModel getMemoryScan() {
		return memoryScan;
	}

	public ScanResultModel getStorageScan() {
		return storageScan;
	}
}
