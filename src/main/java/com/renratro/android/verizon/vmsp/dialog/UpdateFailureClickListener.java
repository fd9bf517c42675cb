package com.renratro.android.verizon.vmsp.dialog;

import android.view.View;

/**
 * OK on the update failure: the dialog closes.
 */
class UpdateFailureClickListener implements View.OnClickListener
{
    private final UpdateFailureDialog dialog;

    UpdateFailureClickListener(UpdateFailureDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.finish();
    }
}
