package com.renratro.android.mts.activity;

import android.provider.Settings;

/**
 * The account sync (push) tip: opens the account sync (push) settings.
 */
class PushSettingsClickListener extends SettingsScreenClickListener
{
    PushSettingsClickListener(BatteryTipsActivity activity)
    {
        super(activity, Settings.ACTION_SYNC_SETTINGS);
    }
}
