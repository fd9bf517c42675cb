package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Deletes the infected file on a thread of its own, not waiting for the result.
 */
public class AsyncDeleteFileAction extends DeleteFileAction {

    public AsyncDeleteFileAction(Context context) {
        super(context);
    }

    @Override
    protected boolean doAction(final Threat threat) {
        new Thread("AsyncDeleteFile") {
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
