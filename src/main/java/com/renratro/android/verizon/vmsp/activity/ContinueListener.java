package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

import java.util.ArrayList;

/**
 * Continue on the permission education: asks for the permissions still missing, or goes straight
 * on when none is.
 */
class ContinueListener implements View.OnClickListener
{
    private final PermissionEducationActivity activity;

    ContinueListener(PermissionEducationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.permissionsToRequest = new ArrayList<String>();
        activity.collectMissingPermissions();

        if (activity.permissionsToRequest.isEmpty())
        {
            activity.onRequestPermissionsResult(3333, new String[0], new int[0]);
        }
        else
        {
            activity.requestPermissions(activity.permissionsToRequest.toArray(new String[0]), 3333);
        }
    }
}
