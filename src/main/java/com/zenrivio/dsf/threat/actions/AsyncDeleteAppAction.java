package com.zenrivio.dsf.threat.actions;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Starts the uninstall of the infected app without waiting for the user; the threat's record
 * goes when the package-removed broadcast comes.
 */
public class AsyncDeleteAppAction extends DeleteAppAction {

    public AsyncDeleteAppAction(Context context) {
        super(context);
    }

    @Override
    protected Intent buildIntent(Threat threat) {
        return super.buildIntent(threat).putExtra(EXTRACT_ASYNC, true);
    }

    @Override
    protected boolean postAction(Threat threat) {
        return true;
    }

    @Override
    public boolean isDestructive() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return "Delete Application (async)";
    }
}
