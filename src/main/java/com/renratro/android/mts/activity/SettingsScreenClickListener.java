package com.renratro.android.mts.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * A battery tip's row: opens the system settings screen of its action.
 */
class SettingsScreenClickListener implements View.OnClickListener
{
    private final Activity activity;
    private final String settingsAction;

    SettingsScreenClickListener(Activity activity, String settingsAction)
    {
        this.activity = activity;
        this.settingsAction = settingsAction;
    }

    @Override
    public void onClick(View view)
    {
        activity.startActivity(new Intent(settingsAction));
    }
}
