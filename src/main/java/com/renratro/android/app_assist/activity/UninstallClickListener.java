package com.renratro.android.app_assist.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.app_assist.InstalledApp;

/**
 * The uninstall button asks the system to uninstall the app shown.
 */
public class UninstallClickListener implements View.OnClickListener
{
    private final Activity activity;
    private final InstalledApp app;

    public UninstallClickListener(Activity activity, InstalledApp app)
    {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onClick(View v)
    {
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getAppUid())));
    }
}
