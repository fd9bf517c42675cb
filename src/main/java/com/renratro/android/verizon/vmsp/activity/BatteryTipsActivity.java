/*
 * Shows a screen of battery-saving tips with four settings rows, Wi-Fi, Bluetooth, screen
 * brightness and push, each wired to a click listener built with this activity. The orientation is
 * fixed through ScreenUtil, as on the other screens.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.os.Bundle;

import com.renratro.android.mts.activity.BluetoothSettingsClickListener;
import com.renratro.android.mts.activity.BrightnessSettingsClickListener;
import com.renratro.android.mts.activity.PushSettingsClickListener;
import com.renratro.android.mts.activity.WifiSettingsClickListener;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;

public class BatteryTipsActivity extends NoTabActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vsp_battery_tips_layout);

		setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

		// Each of the four ids must exist in vsp_battery_tips_layout, because the result is used
		// without a null check.
		findViewById(R.id.wifi_settings).setOnClickListener(
				new WifiSettingsClickListener(this));

		findViewById(R.id.bluetooth_settings).setOnClickListener(
				new BluetoothSettingsClickListener(this));

		findViewById(R.id.screen_brightness_setting).setOnClickListener(
				new BrightnessSettingsClickListener(this));

		findViewById(R.id.screen_push_setting).setOnClickListener(
				new PushSettingsClickListener(this));
	}

}
