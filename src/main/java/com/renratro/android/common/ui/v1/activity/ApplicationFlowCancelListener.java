/*
 * Set as a dialog's cancel listener, it finishes the owning ApplicationFlowActivity when the
 * dialog is cancelled, for example with the back key.
 */
package com.renratro.android.common.ui.v1.activity;

import android.content.DialogInterface;

/**
 * The flow error dismissed: the flow screen closes.
 */
class ApplicationFlowCancelListener implements DialogInterface.OnCancelListener
{
    private final ApplicationFlowActivity activity;

    ApplicationFlowCancelListener(ApplicationFlowActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.finish();
    }
}
