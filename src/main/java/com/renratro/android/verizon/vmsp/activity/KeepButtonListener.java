/*
 * Sends each checked threat to RemoveButtonListener2.act with the Trust action, action code 2 and
 * failure message 1, where removal passes 1 and 2; with nothing checked no action runs.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

import com.renratro.android.verizon.vmsp.remediation.ThreatItem;
import com.zenrivio.dsf.common.ActionType;

/**
 * Trusts (keeps) the checked threats through the scan engine.
 */
class KeepButtonListener implements View.OnClickListener
{
    private final ThreatRemediationListActivity activity;

    KeepButtonListener(ThreatRemediationListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        for (ThreatItem item : activity.getCheckedThreats())
        {
            RemoveButtonListener2.act(activity, ActionType.Trust.getTypeString(), item.getThreat(), 2, 1);
        }
    }
}
