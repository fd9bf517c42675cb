/*
 * Asks the user to confirm a health scan, as a dialog-style activity with OK and Cancel buttons.
 * onCreate keeps the action_id and is_server_scan extras, and the buttons get their listeners on
 * every resume. OK starts HealthScanService with both extras and closes the activity. Cancel
 * records the decline through AppUsageUtils and closes it.
 */
package com.renratro.android.mts.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.mts.R;
import com.renratro.android.mts.service.HealthScanService;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.mts.util.AppUsageUtils;

public class HealthScanNotification extends Activity {

	private String actionId;
	private Button cancelButton;
	private Button okButton;
	private boolean isServerScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.health_scan_dialog);

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

		Intent homeIntent = getIntent();
		actionId = homeIntent.getStringExtra("action_id");
		// This extra defaults to false when absent, and it is forwarded unchanged to the service.
		isServerScan = homeIntent.getBooleanExtra("is_server_scan", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are built again on each resume. setOnClickListener replaces the previous one,
		// so a button never has two.
		bindButtons();
	}

	private void bindButtons() {
		okButton = findViewById(R.id.health_scan_ok_button);
		cancelButton = findViewById(R.id.health_scan_cancel_button);

		okButton.setOnClickListener(new ScanOkClickListener(this));
		cancelButton.setOnClickListener(new ScanCancelClickListener(this));
	}

	/**
	 * The scan-started notice goes out before the service starts. actionId may be null here and is
	 * then put into the intent as a null extra.
	 */
	protected void startScanAndFinish() {
		AccountUtil.notifyScanStarted(getApplicationContext(), actionId);
		Intent service = new Intent(HealthScanNotification.this,
				HealthScanService.class);
		service.putExtra("action_id", actionId);
		service.putExtra("is_server_scan", isServerScan);
		service.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startService(service);
		finish();
	}

	protected void cancelScan() {
		// The decline is recorded before the activity finishes.
		AppUsageUtils.recordScanDeclined(this, actionId);
		closeDialog();
	}

	private void closeDialog() {
		finish();
	}
}
