package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * The older program is a device administrator: the security settings open, where it is turned
 * off as administrator before it can be uninstalled.
 */
final class AdminUninstallListener implements View.OnClickListener
{
    private final TwoAppsErrorActivity activity;

    AdminUninstallListener(TwoAppsErrorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }
}
