package com.renratro.android.mts.activity;

import android.provider.Settings;

/**
 * The Bluetooth tip: opens the Bluetooth settings.
 */
class BluetoothSettingsClickListener extends SettingsScreenClickListener
{
    BluetoothSettingsClickListener(BatteryTipsActivity activity)
    {
        super(activity, Settings.ACTION_BLUETOOTH_SETTINGS);
    }
}
