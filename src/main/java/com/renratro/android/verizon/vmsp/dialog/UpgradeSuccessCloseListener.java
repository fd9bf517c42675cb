package com.renratro.android.verizon.vmsp.dialog;

import com.renratro.android.verizon.vmsp.task.TaskResult;
import android.view.View;

/**
 * Close on the upgrade success: the dialog ends with the success result.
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
        dialog.setResult(TaskResult.RESULT_SUCCESS);
        dialog.finish();
    }
}
