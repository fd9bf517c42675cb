package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

/**
 * Checks every threat of the list, or every app of the app review list.
 */
class SelectAllClickListener implements View.OnClickListener
{
    private final ThreatRemediationListActivity activity;
    private final AppReviewListActivity reviewList;

    SelectAllClickListener(ThreatRemediationListActivity activity)
    {
        this.activity = activity;
        this.reviewList = null;
    }

    SelectAllClickListener(AppReviewListActivity reviewList)
    {
        this.activity = null;
        this.reviewList = reviewList;
    }

    @Override
    public void onClick(View v)
    {
        if (activity != null)
        {
            activity.checkAll();
        }
        else
        {
            reviewList.adapter.setAllChecked(true);
            reviewList.adapter.notifyDataSetChanged();
        }
    }
}
