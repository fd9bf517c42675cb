package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.view.View;

/**
 * The learn-more link of the privacy details: opens help, which explains app privacy.
 */
class LearnMoreClickListener implements View.OnClickListener
{
    private final AppPrivacyDetailsActivity activity;

    LearnMoreClickListener(AppPrivacyDetailsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }
}
