package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

/**
 * The feature details line of the plan chart: shows or hides the details.
 */
class FeatureDetailsClickListener implements View.OnClickListener
{
    private final UpgradeTMPActivity activity;

    FeatureDetailsClickListener(UpgradeTMPActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        View details = activity.featureDetailsDropdown;
        details.setVisibility(details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
