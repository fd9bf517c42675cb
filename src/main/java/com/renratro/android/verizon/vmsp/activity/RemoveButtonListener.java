/*
 * Asks ThreatManager to delete the details screen's threat and handles the answer in a callback:
 * success reports the remediation, then either way the activity's handler gets a message.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.threat.ThreatManager;

/**
 * Removes the threat shown through the scan engine; once removed the remediation is reported and
 * the details close.
 */
class RemoveButtonListener implements View.OnClickListener
{
    private final ThreatDetailsActivity activity;

    RemoveButtonListener(ThreatDetailsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        // With no threat loaded the click starts no action.
        if (activity.threat == null)
        {
            return;
        }
        final String delete = ActionType.Delete.getTypeString();
        ThreatManager.getInstance().doAction(delete, activity.threat, activity, new ThreatManager.ActionResultListener()
        {
            @Override
            public void onActionFinished(String actionType, boolean done)
            {
                if (done)
                {
                    // Reporting comes before the message below, which may close the screen.
                    activity.reportRemediation(activity.threat, delete);
                }
                // 1 means removed and 0 failed; ThreatDetailsHandler finishes only on 1, so a
                // failed delete leaves the details open.
                activity.handler.sendEmptyMessage(done ? 1 : 0);
            }
        });
    }
}
