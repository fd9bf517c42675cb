package com.renratro.android.mts.activity;

import android.view.View;

/**
 * The arrow of a problem row: the same as tapping the row.
 */
class FreezingProblemClickListener implements View.OnClickListener
{
    private final ChooseProblemActivity activity;

    FreezingProblemClickListener(ChooseProblemActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.openTipsActivity("com.renratro.mts.ui.DEVICE_IS_FREEZING", activity.freezingProblemId);
    }
}
