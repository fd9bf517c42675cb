/*
 * Reuses DeleteAppAction's removal check as a read-only probe under the "check_vanished" type,
 * which ThreatManager.checkVanished looks up. doAction only reports whether the app is gone and
 * never removes it.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.List;

/**
 * Succeeds when the infected app is gone from the device.
 */
public class CheckVanishedAppAction extends DeleteAppAction {

    public CheckVanishedAppAction(Context context) {
        super(context);
    }

    @Override
    protected boolean preAction(Threat threat) {
        // Admits any non-null threat, without the canHandle test.
        return threat != null;
    }

    @Override
    protected boolean doAction(Threat threat) {
        return isThreatRemoved(threat);
    }

    @Override
    protected boolean postAction(Threat threat) {
        return true;
    }

    @Override
    public String getActionType() {
        return "check_vanished";
    }

    @Override
    public boolean isDestructive() {
        // Not destructive, so runAction keeps the record; checkVanished drops it itself when the
        // app is gone.
        return false;
    }

    @Override
    public String getDisplayName() {
        return "Check Vanished App";
    }
}
