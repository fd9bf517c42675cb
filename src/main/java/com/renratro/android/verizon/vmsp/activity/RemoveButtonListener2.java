/*
 * Removes the checked threats one by one: act starts a separate ThreatManager action per threat
 * and turns each result into a message for the list's remediationHandler; KeepButtonListener uses
 * act as well.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

import com.renratro.android.verizon.vmsp.remediation.ThreatItem;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;

/**
 * Removes the checked threats through the scan engine.
 */
class RemoveButtonListener2 implements View.OnClickListener
{
    private final ThreatRemediationListActivity activity;

    RemoveButtonListener2(ThreatRemediationListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        for (ThreatItem item : activity.getCheckedThreats())
        {
            // Action code 1 returns on success and message 2 on failure; with three threats
            // checked the handler gets three messages.
            act(activity, ActionType.Delete.getTypeString(), item.getThreat(), 1, 2);
        }
    }

    /**
     * Runs the action on the threat; the list's handler hears message 5 (arg1: the action code)
     * when done, else the failure message.
     */
    static void act(final ThreatRemediationListActivity activity, String actionType, final Threat threat,
            final int actionCode, final int failureMessage)
    {
        ThreatManager.getInstance().doAction(actionType, threat, activity, new ThreatManager.ActionResultListener()
        {
            @Override
            public void onActionFinished(String type, boolean success)
            {
                if (success)
                {
                    // Message 5 carries the action code as arg1 and the finished threat as its
                    // object.
                    activity.remediationHandler.obtainMessage(5, actionCode, 0, threat).sendToTarget();
                }
                else
                {
                    // The failure message has the threat as its object and arg1 0.
                    activity.remediationHandler.obtainMessage(failureMessage, threat).sendToTarget();
                }
            }
        });
    }
}
