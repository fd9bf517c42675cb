package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * The error screen's OK: opens the airplane-mode or mobile-data settings that the error asks
 * for, and closes the screen.
 */
final class ErrorOkListener implements View.OnClickListener
{
    private final ErrorActivity activity;

    ErrorOkListener(ErrorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (activity.showAirplaneSettings)
        {
            activity.startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
        }
        else if (activity.showDataSettings)
        {
            activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
        }
        activity.finish();
    }
}
