package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.view.View;

/**
 * Close on the upgrade success: the dialog ends with an OK result.
 */
class UpgradeSuccessCloseListener implements View.OnClickListener
{
    private final UpgradeSuccessfulDialog dialog;

    UpgradeSuccessCloseListener(UpgradeSuccessfulDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        dialog.setResult(Activity.RESULT_OK);
        dialog.finish();
    }
}
