package com.renratro.android.mts.activity;

import android.view.View;

/**
 * The arrow of a problem row: the same as tapping the row.
 */
class BatteryProblemClickListener implements View.OnClickListener
{
    private final ChooseProblemActivity activity;

    BatteryProblemClickListener(ChooseProblemActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.openBatteryTips();
    }
}
