/*
 * Sets the activity's trackingStarted flag, then starts HandsetProtectionAcceptanceActivity for a
 * result under TaskResult.REQUEST_CODE, so its answer reaches UpgradeTMPActivity's
 * onActivityResult with that code.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.view.View;

import com.renratro.android.verizon.vmsp.task.TaskResult;

/**
 * Upgrade on the plan chart: the price approval screen opens.
 */
class UpgradeButtonClickListener implements View.OnClickListener
{
    private final UpgradeTMPActivity activity;

    UpgradeButtonClickListener(UpgradeTMPActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.trackingStarted = true;
        activity.startActivityForResult(new Intent(activity, HandsetProtectionAcceptanceActivity.class), TaskResult.REQUEST_CODE);
    }
}
