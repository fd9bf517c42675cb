package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;

/**
 * Keeps (trusts) the app of the privacy details and closes them.
 */
class TrustClickListener implements View.OnClickListener
{
    private final AppPrivacyDetailsActivity activity;

    TrustClickListener(AppPrivacyDetailsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        AppPrivacyMgr.getInstance(activity).keepApp(activity.appId);
        activity.finish();
    }
}
