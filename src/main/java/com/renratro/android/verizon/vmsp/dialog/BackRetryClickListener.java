/*
 * Handles the two buttons of the upgrade failure screen. Try again shows a progress dialog and
 * runs the upgrade task again. Any other button ends the screen as failed.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.app.ProgressDialog;
import android.view.View;

import com.renratro.android.util.util.TaskRunner;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.task.TaskResult;
import com.renratro.android.verizon.vmsp.task.UpgradeTask;

/**
 * The upgrade failure's buttons: back closes it (the upgrade failed); try again runs the upgrade
 * task once more.
 */
class BackRetryClickListener implements View.OnClickListener
{
    private final UpgradeFailureDialog dialog;

    BackRetryClickListener(UpgradeFailureDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.button_try_again)
        {
            // The progress dialog goes into the screen's field before the task starts, so it is
            // already there when the task runs. The screen is passed as both UpgradeTask
            // arguments.
            dialog.progressDialog = ProgressDialog.show(dialog, null, dialog.getString(R.string.upgrade_in_progress));
            TaskRunner.execute(new UpgradeTask(dialog, dialog));
        }
        else
        {
            // This is the branch for every id other than try again, not just back. Its
            // RESULT_FAILED code is what the starting screen receives.
            dialog.setResult(TaskResult.RESULT_FAILED);
            dialog.finish();
        }
    }
}
