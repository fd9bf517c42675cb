package com.renratro.android.common.ui.v1.activity;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * The error screen's OK: opens the mobile data settings when the error is about data, and closes
 * the screen.
 */
final class BluetoothDeviceStore implements View.OnClickListener
{
    private final ErrorScreenActivity activity;

    BluetoothDeviceStore(ErrorScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (activity.dataSettings)
        {
            activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
        }
        activity.finish();
    }
}
