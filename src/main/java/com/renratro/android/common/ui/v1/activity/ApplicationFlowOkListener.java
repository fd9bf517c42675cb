/*
 * A dialog button listener that dismisses the dialog before finishing ApplicationFlowActivity; it
 * ignores which button was pressed, so every button it is attached to closes the screen.
 */
package com.renratro.android.common.ui.v1.activity;

import android.content.DialogInterface;

/**
 * OK on the flow error: the flow screen closes.
 */
class ApplicationFlowOkListener implements DialogInterface.OnClickListener
{
    private final ApplicationFlowActivity activity;

    ApplicationFlowOkListener(ApplicationFlowActivity activity)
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
