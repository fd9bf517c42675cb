package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.ThreatManager;

/**
 * Result of an action taken on a threat from a screen (delete, trust, quarantine ...).
 */
public class ThreatActionCallback implements ThreatManager.ActionCallback {
    protected Context context;
    protected Threat threat;

    public ThreatActionCallback() {
    }

    public ThreatActionCallback(Context context, Threat threat) {
        prepare(context, threat);
    }

    /** The threat the next action is taken on (one callback serves a run of actions). */
    public void prepare(Context context, Threat threat) {
        this.context = context;
        this.threat = threat;
    }

    @Override
    public void onActionFinished(String action, boolean success) {
        onActionComplete(action, success);
    }

    public void onActionComplete(String action, boolean success) {
        onActionDone(action, success);
    }

    public void onActionDone(String action, boolean success) {
        Logger.debug("ThreatActionCallback", action + " on " + (threat == null ? null : threat.getInfectedObjUri())
                + (success ? " done" : " failed"));
    }
}
