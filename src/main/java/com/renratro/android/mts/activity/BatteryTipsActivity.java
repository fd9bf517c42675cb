/*
 * Shows a screen of battery tips with four settings buttons and a back button, then sets up the
 * shared application header. onCreate asks for a window with no title, inflates the layout, gives
 * each button a click listener that is built with this activity, and then calls updateHeader. The
 * help-icon flag for the header comes from ConfigurationManager and defaults to true when the key
 * is not set.
 */
package com.renratro.android.mts.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.mts.R;
import com.renratro.psscore.utils.ConfigurationManager;

public class BatteryTipsActivity extends BaseActivityWithApplicationHeader {
	private View wifiSettingsButton;
	private View bluetoothSettingsButton;
	private View screenBrightnessButton;
	private View screenPushButton;
	private View backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android throws if a window feature is
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.battery_tips_layout);
		// The buttons are looked up only after setContentView, because findViewById finds nothing
		// before the layout is inflated.
		initSettingButtons();
		initBackButton();
		getApplicationHeaderView();
	}
	/**
	 * Despite its name this returns nothing. It only pushes the header flags into updateHeader.
	 */
	private void getApplicationHeaderView(){
		ConfigurationManager configManager  = ConfigurationManager.getInstance();
		updateHeader(true, true,
		        configManager.get("Android_BatteryTipsActivity_ShouldShowHelpIcon", Boolean.class, true));
	}
    private void initBackButton(){
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new BatteryTipsBackClickListener(this));
    }
    private void initSettingButtons(){
        wifiSettingsButton = findViewById(R.id.wifi_settings);
        bluetoothSettingsButton = findViewById(R.id.bluetooth_settings);
        screenBrightnessButton = findViewById(R.id.screen_brigh_setting);
        screenPushButton = findViewById(R.id.screen_push_setting);
        wifiSettingsButton.setOnClickListener(new WifiSettingsClickListener(this));
        bluetoothSettingsButton.setOnClickListener(new BluetoothSettingsClickListener(this));
        screenBrightnessButton.setOnClickListener(new BrightnessSettingsClickListener(this));
        screenPushButton.setOnClickListener(new PushSettingsClickListener(this));
    }
}
