/*
 * Extends the health scan notification screen so that starting a scan first reports it for the
 * stored action id, then starts the resolved HealthScanService with the same action id and
 * server-scan flag and closes the screen.
 */
package com.renratro.android.verizon.vmsp.activity.optimize;

import android.content.Intent;
import android.os.Bundle;

import com.renratro.android.common.ui.mts.HealthScanNotification;
import com.renratro.android.mts.service.HealthScanService;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.util.locator.ServiceLocator;

public class VerizonHealthScanNotification extends HealthScanNotification {
	
	private String actionId;
	private boolean serverScan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		actionId = intent.getStringExtra("action_id");
		// Absent extras leave actionId null and serverScan false.
		serverScan = intent.getBooleanExtra("is_server_scan", false);
	}
	
	@Override
	protected void startScan() {
		AccountUtil.notifyScanStarted(getApplicationContext(), actionId);
		Intent intent = new Intent(VerizonHealthScanNotification.this, ServiceLocator.getInstance().resolve(HealthScanService.class));
		intent.putExtra("action_id", actionId);
		intent.putExtra("is_server_scan", serverScan);
		startService(intent);
		// The screen closes right away, and the scan carries on in the service.
		finish();
	}
}
