package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;

/**
 * Keeps (trusts) the checked apps of the review list: they leave the list.
 */
class TrustAppClickListener implements View.OnClickListener
{
    private final AppReviewListActivity activity;

    TrustAppClickListener(AppReviewListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        AppPrivacyMgr.getInstance(activity).keepApp(activity.adapter.getCheckedPackages());
        activity.trustAppButton.setEnabled(false);
        activity.removeAppButton.setEnabled(false);
        activity.refreshList();
    }
}
