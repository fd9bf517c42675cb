package com.renratro.android.mts.activity;

import android.provider.Settings;

/**
 * The Bluetooth tip: opens the Bluetooth settings.
 */
public class BluetoothSettingsClickListener extends SettingsScreenClickListener
{
    public BluetoothSettingsClickListener(android.app.Activity activity)
    {
        super(activity, Settings.ACTION_BLUETOOTH_SETTINGS);
    }
}
