package com.renratro.android.mts.activity;

import android.provider.Settings;

/**
 * The display (brightness) tip: opens the display (brightness) settings.
 */
public class BrightnessSettingsClickListener extends SettingsScreenClickListener
{
    public BrightnessSettingsClickListener(android.app.Activity activity)
    {
        super(activity, Settings.ACTION_DISPLAY_SETTINGS);
    }
}
