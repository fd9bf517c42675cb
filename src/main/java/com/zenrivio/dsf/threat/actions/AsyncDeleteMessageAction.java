package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Deletes the infected message on a thread of its own, not waiting for the result.
 */
public class AsyncDeleteMessageAction extends DeleteMessageAction {

    public AsyncDeleteMessageAction(Context context) {
        super(context);
    }

    @Override
    protected boolean doAction(final Threat threat) {
        new Thread("AsyncDeleteMessage") {
            @Override
            public void run() {
                removeThreat(threat);
            }
        }.start();
        return true;
    }

    @Override
    protected boolean postAction(Threat threat) {
        return true;
    }

    @Override
    public boolean isDestructive() {
        return false;
    }
}
