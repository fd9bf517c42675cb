package com.renratro.android.pss.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Sends the button the user picked (the dialog's button number) back to the caller's receiver,
 * then closes the dialog screen.
 */
final class AlertDialogOnClickListener implements DialogInterface.OnClickListener
{
    private final AlertDialogActivity activity;

    AlertDialogOnClickListener(AlertDialogActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.sendBroadcast(new Intent(activity.callerReceiverIntent).putExtra("DialogSelection", which));
        activity.shouldFinish = true;
        activity.finish();
    }
}
