/*
 * Marks skipPauseTracking, shows a progress dialog with the upgrade_in_progress text and no title,
 * keeps it in the activity's progressDialog field, then hands an UpgradeTask built on the activity
 * to TaskRunner.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.ProgressDialog;
import android.view.View;

import com.renratro.android.util.util.TaskRunner;
import com.renratro.android.verizon.vmsp.task.UpgradeTask;

/**
 * Upgrade on the price approval screen: the upgrade task runs behind a progress dialog.
 */
class UpgradeClickListener implements View.OnClickListener
{
    private final HandsetProtectionAcceptanceActivity activity;

    UpgradeClickListener(HandsetProtectionAcceptanceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.skipPauseTracking = true;
        activity.progressDialog = ProgressDialog.show(activity, null, activity.getString(com.renratro.android.verizon.vms.R.string.upgrade_in_progress));
        TaskRunner.execute(new UpgradeTask(activity, activity));
    }
}
