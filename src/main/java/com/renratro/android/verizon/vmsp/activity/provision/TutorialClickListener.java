package com.renratro.android.verizon.vmsp.activity.provision;

import android.view.View;

import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;

/**
 * Continue or skip on the tutorial: setup goes on to activation.
 */
class TutorialClickListener implements View.OnClickListener
{
    private final TMPWelcomeScreenActivity activity;

    TutorialClickListener(TMPWelcomeScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.navigating = true;
        SubscriptionUtil.activateSubscription(activity);
    }
}
