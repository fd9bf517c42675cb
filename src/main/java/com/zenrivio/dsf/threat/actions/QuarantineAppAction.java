/*
 * Handles an app threat through the QuarantineManager singleton. The action is offered only while
 * that manager is available, and removal disables the app and stores a record of the threat. The
 * threat counts as removed once a quarantine record exists for the threat's target.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;

/**
 * Puts the infected app into quarantine.
 */
public class QuarantineAppAction extends BaseThreatAction {

    public QuarantineAppAction(Context context) {
        super(context);
    }

    @Override
    protected boolean canHandle(Threat threat) {
        // Available only when the app holds the permission to change other apps' enabled states.
        return QuarantineManager.getInstance(getContext()).isAvailable();
    }

    @Override
    protected boolean isThreatRemoved(Threat threat) {
        // Keyed by the threat's target, so the check looks up the stored record for that package
        // name.
        return QuarantineManager.getInstance(getContext()).isQuarantined(threat.getTarget());
    }

    @Override
    protected boolean removeThreat(Threat threat) {
        return QuarantineManager.getInstance(getContext())
                .quarantineApplication(new QuarantineManager.QuarantinedThreat(threat));
    }

    @Override
    public String getActionType() {
        return ActionType.Quarantine.getTypeString();
    }

    @Override
    public String getDisplayName() {
        return "Quarantine Application";
    }
}
