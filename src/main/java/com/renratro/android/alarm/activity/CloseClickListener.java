package com.renratro.android.alarm.activity;

import android.view.View;

/**
 * The close button of the alarm-finished screen: back to the device home.
 */
final class CloseClickListener implements View.OnClickListener
{
    private final AlarmFinishedActivity activity;

    CloseClickListener( AlarmFinishedActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onClick( View view )
    {
        activity.goHome();
    }
}
