package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

/**
 * Later on the permission education: nothing is asked; the next screen opens.
 */
class LaterClickListener implements View.OnClickListener
{
    private final PermissionEducationActivity activity;

    LaterClickListener(PermissionEducationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.openNextScreen();
        activity.finish();
    }
}
