package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.view.View;

/**
 * The full details link of the price approval screen: the protection details open.
 */
class ViewFullDetailsClickListener implements View.OnClickListener
{
    private final HandsetProtectionAcceptanceActivity activity;

    ViewFullDetailsClickListener(HandsetProtectionAcceptanceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.skipPauseTracking = true;
        activity.startActivity(new Intent(activity, HandsetProtectionDetailsActivity.class));
    }
}
