package com.renratro.android.mts.activity;

import android.provider.Settings;

/**
 * The display (brightness) tip: opens the display (brightness) settings.
 */
class BrightnessSettingsClickListener extends SettingsScreenClickListener
{
    BrightnessSettingsClickListener(BatteryTipsActivity activity)
    {
        super(activity, Settings.ACTION_DISPLAY_SETTINGS);
    }
}
