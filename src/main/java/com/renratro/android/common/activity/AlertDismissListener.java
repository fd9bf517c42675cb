/*
 * Dialog button handler that dismisses the dialog and then finishes the activity it was built
 * with, so one tap closes both.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the alert and its screen.
 */
final class AlertDismissListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    AlertDismissListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        activity.finish();
    }
}
