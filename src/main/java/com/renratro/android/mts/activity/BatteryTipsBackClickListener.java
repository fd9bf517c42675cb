/*
 * Finishes the battery tips activity it was built with, whatever view is clicked.
 */
package com.renratro.android.mts.activity;

import android.view.View;

/**
 * Back on the battery tips: the screen closes.
 */
class BatteryTipsBackClickListener implements View.OnClickListener
{
    private final BatteryTipsActivity activity;

    BatteryTipsBackClickListener(BatteryTipsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.finish();
    }
}
