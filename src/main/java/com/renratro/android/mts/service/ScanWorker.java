package com.renratro.android.mts.service;

import android.content.Context;

import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.core.ScanManager;
import com.renratro.android.mts.scan.ScanResultModel;
import com.renratro.android.mts.storage.ScanResultProvider;
import com.renratro.android.mts.util.BatteryUtil;

/**
 * One health scan off the main thread: battery, then memory and apps, then storage, each part
 * reporting its progress; at the end the service may take the next start and hands the finished
 * scan on.
 */
class ScanWorker extends Thread {
	private final HealthScanService service;

	ScanWorker(HealthScanService service) {
		super("HealthScan");
		this.service = service;
	}

	@Override
	public void run() {
		Context ctx = service.getApplicationContext();
		ScanManager manager = ScanManager.getInstance(ctx);
		ScanResultModel overall = manager.getOverallScan();

		manager.getBatteryScan().update(0, null);
		BatteryUtil.scanBattery(ctx);
		manager.getBatteryScan().update(100, null);
		overall.update(33, null);

		manager.getMemoryScan().update(0, null);
		AppManager.getInstance().scan(ctx);
		manager.getMemoryScan().update(100, null);
		overall.update(66, null);

		manager.getStorageScan().update(0, null);
		ScanResultProvider.getInstance(ctx).scanStorage();
		manager.getStorageScan().update(100, null);

		String actionId;
		boolean singleScan;
		synchronized (HealthScanService.lock) {
			actionId = service.actionId;
			singleScan = service.scanType != 0;
			service.scanStarted = false;
		}
		service.sendScanFinished(actionId, singleScan);
		overall.update(100, null);

		overall.reset();
		manager.getBatteryScan().reset();
		manager.getMemoryScan().reset();
		manager.getStorageScan().reset();
	}
}
