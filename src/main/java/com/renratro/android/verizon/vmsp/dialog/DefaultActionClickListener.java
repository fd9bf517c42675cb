/*
 * Closes the screen it was built with.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.view.View;

/**
 * The one-button dialog's button: the dialog closes.
 */
class DefaultActionClickListener implements View.OnClickListener
{
    /**
     * The field is typed as a plain Activity, so any one-button screen can use this listener.
     */
    private final Activity dialog;

    DefaultActionClickListener(Activity dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.finish();
    }
}
