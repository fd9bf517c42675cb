package com.renratro.android.alarm.activity;

import android.view.View;

/**
 * The main-menu button of the alarm-finished screen: back to the app's home screen.
 */
final class MainMenuClickListener implements View.OnClickListener
{
    private final AlarmFinishedActivity activity;

    MainMenuClickListener( AlarmFinishedActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onClick( View view )
    {
        activity.getApplicationHeaderView();
    }
}
