package com.renratro.android.mts.activity;

import android.provider.Settings;

/**
 * The account sync (push) tip: opens the account sync (push) settings.
 */
public class PushSettingsClickListener extends SettingsScreenClickListener
{
    public PushSettingsClickListener(android.app.Activity activity)
    {
        super(activity, Settings.ACTION_SYNC_SETTINGS);
    }
}
