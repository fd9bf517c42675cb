package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

/**
 * Closes the privacy details.
 */
class PrivacyDetailsOkClickListener implements View.OnClickListener
{
    private final AppPrivacyDetailsActivity activity;

    PrivacyDetailsOkClickListener(AppPrivacyDetailsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.finish();
    }
}
