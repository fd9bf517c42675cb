/*
 * Click handler that first reports the tap to the activity's tracker. It then opens the system's
 * add-device-admin screen for the activity's admin component, with the activity's activation text
 * as the explanation.
 */
package com.renratro.android.common.activity;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.view.View;

/**
 * Activate: asks the system to make the program a device administrator (request 1).
 */
class ActivateClickListener implements View.OnClickListener
{
    private final DeviceManagerSettingsActivity activity;

    ActivateClickListener(DeviceManagerSettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.tracker.onClick(view);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, activity.adminComponent)
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(activity.getActivateTextId()));
        // The outcome returns to the activity through startActivityForResult under request code 1.
        activity.startActivityForResult(intent, 1);
    }
}
