package com.renratro.android.lock.activity;

import android.view.View;

/**
 * The lock message screen's buttons: emergency opens the dialer, unlock closes the screen (which
 * ends the native lock).
 */
class NativeLockClickListener implements View.OnClickListener
{
    private final NativeLockMessageActivity activity;

    NativeLockClickListener(NativeLockMessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == activity.emergencyButtonId)
        {
            new EmergencyButtonListener(activity).onClick(view);
        }
        else
        {
            activity.finish();
        }
    }
}
