/*
 * Shows a dialog asking whether to run a health scan. onCreate keeps the launching intent's action
 * id and server-scan flag in fields, and onResume attaches the OK and Cancel listeners, each given
 * this activity. startScan reports the start, passes the same two values to HealthScanService and
 * closes the dialog. cancelScan records the decline and sends the user to the home screen.
 */
package com.renratro.android.common.ui.mts;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.mts.service.HealthScanService;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.mts.util.AppUsageUtils;
import com.renratro.android.verizon.vms.R;

public class HealthScanNotification extends Activity {
	private String actionId;
	private boolean serverScan;
	private Button cancelButton;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.health_scan_dialog);

		IntentFilter screenFilter = new IntentFilter(
				android.content.Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

		final Intent intent = getIntent();
		// Read once per creation; actionId is null when the extra is absent, and serverScan
		// defaults to false.
		actionId = intent.getStringExtra("action_id");
		serverScan = intent.getBooleanExtra("is_server_scan", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding runs on every resume, so new listener objects replace the old ones each time;
		// the views exist because onCreate already set the layout.
		bindButtons();

	}

	private void bindButtons() {

		okButton = findViewById(R.id.health_scan_ok_button);
		cancelButton = findViewById(R.id.health_scan_cancel_button);

		okButton.setOnClickListener(new HealthScanOkListener(this));
		cancelButton.setOnClickListener(new HealthScanCancelListener(this));
	}

	protected void startScan() {
		AccountUtil.notifyScanStarted(getApplicationContext(), actionId);

		final Intent service = new Intent(this, HealthScanService.class);

		// The service gets the same action id and flag the dialog was launched with.
		service.putExtra("action_id", actionId);
		service.putExtra("is_server_scan", serverScan);
		startService(service);

		finish();
	}

	protected void cancelScan() {
		AppUsageUtils.recordScanDeclined(this, actionId);

		goHome();
	}

	private void goHome() {
		final Intent intent = new Intent();
		// A MAIN/HOME intent brings up the launcher, and finish removes the dialog so Back does
		// not return to it.
		intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.HOME");
		startActivity(intent);
		this.finish();
	}

}
