/*
 * Shown around placing a call: onCreate sets "screenlaunched" to true in AppSettings and reads the
 * calling number from the intent. The call-with-data button updates the snapshot setting, places
 * the call with its flag set to true and closes. Back places the call with the flag false. A stop
 * that is not a finish sets "screenlaunched" to false through SettingsKeys.
 */
package com.renratro.android.mts.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.SettingsKeys;
import com.renratro.android.mts.R;
import com.renratro.android.mts.util.AccountUtil;

public class SettingSnapshotDialog extends Activity {
	private Button callWithDataButton;
	private String callingNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_snapshot_dialog);
        appSettings.setBoolean("screenlaunched", true);
		
		if(null != getIntent()){
			callingNumber = getIntent().getStringExtra("INTENT_CALLING_NUMBER");
		}
		
		setupButtons();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only a stop without finishing resets the flag. A dialog that finishes leaves it as
		// onCreate set it.
		if(false == isFinishing())
		{
			SettingsKeys.getInstance(getApplicationContext()).setBoolean("screenlaunched", false);
		}
	}

	protected void setupButtons() {
		callWithDataButton = findViewById(R.id.settings_call_with_data_button);

		callWithDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCallWithDataClicked();
			}
		});
	}

	/** Called when the Call with data option is selected **/
	public void onCallWithDataClicked() {
		// Passes the current snapshot setting and false to setSnapshotSetting, then places the
		// call with data before finish closes the dialog.
		AccountUtil.setSnapshotSetting(getApplicationContext(), AccountUtil.getSnapshotSetting(), false);
		AccountUtil.placeCall(this, true,callingNumber);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back still places the call, with the flag false, before the default back handling closes
		// the dialog.
		AccountUtil.placeCall(this, false,callingNumber);
		super.onBackPressed();
	}
}
