/*
 * Delegates to ThreatRemediationListActivity.checkAll on each click; the listener keeps only its
 * activity reference.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

/**
 * Checks every threat of the list.
 */
class SelectAllClickListener implements View.OnClickListener
{
    private final ThreatRemediationListActivity activity;

    SelectAllClickListener(ThreatRemediationListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.checkAll();
    }
}
