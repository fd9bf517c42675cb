/*
 * Builds a package URI from the activity's own package name with Uri.fromParts and starts the
 * application details settings screen for it; no result comes back to the activity.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * Opens the program's page in the system settings, where its permissions are granted.
 */
final class SettingsGuideClickListener implements View.OnClickListener
{
    private final Activity activity;

    SettingsGuideClickListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
