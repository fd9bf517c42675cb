package com.renratro.android.mts.activity;

import android.provider.Settings;

/**
 * The Wi-Fi tip: opens the Wi-Fi settings.
 */
class WifiSettingsClickListener extends SettingsScreenClickListener
{
    WifiSettingsClickListener(BatteryTipsActivity activity)
    {
        super(activity, Settings.ACTION_WIFI_SETTINGS);
    }
}
