package com.renratro.android.verizon.vmsp.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Get update: the store page of the program opens; the dialog stays until the update is installed.
 */
class AppUpdateClickListener implements View.OnClickListener
{
    private final AppUpdateRequiredDialog dialog;

    AppUpdateClickListener(AppUpdateRequiredDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dialog.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
