package com.renratro.android.mts.activity;

import android.provider.Settings;

/**
 * The Wi-Fi tip: opens the Wi-Fi settings.
 */
public class WifiSettingsClickListener extends SettingsScreenClickListener
{
    public WifiSettingsClickListener(android.app.Activity activity)
    {
        super(activity, Settings.ACTION_WIFI_SETTINGS);
    }
}
