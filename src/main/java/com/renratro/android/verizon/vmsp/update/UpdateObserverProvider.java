/*
 * getObserver hands out one update listener per application context and rebuilds it when the
 * context changes. The listener reacts only to the end of an update. A finish with a non-null
 * result stores the current time as the last definition update. Finish and cancel both stop
 * DefinitionUpdateService, so the service ends whether the update succeeded or not. Start and
 * status events are ignored.
 */
package com.renratro.android.verizon.vmsp.update;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.service.DefinitionUpdateService;
import com.zenrivio.mcs.McsUpdate;
import com.zenrivio.vsm.sdk.McsUpdateMgr;

/**
 * The one listener of definition updates: records a finished update and ends the update service.
 */
public class UpdateObserverProvider
{
    private static Listener observer;

    public static synchronized McsUpdateMgr.UpdateStatusListener getObserver(Context context)
    {
        // The check compares by identity with the application context, which is the one the
        // listener keeps.
        if (observer == null || observer.context != context.getApplicationContext())
        {
            observer = new Listener(context.getApplicationContext());
        }
        return observer;
    }

    private static class Listener implements McsUpdateMgr.UpdateStatusListener
    {
        final Context context;

        Listener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onStarted(McsUpdateMgr.UpdateTask ut)
        {
        }

        @Override
        public void onFinished(McsUpdateMgr.UpdateTask ut, McsUpdate.Result res)
        {
            // A null result records no update time, but the service is still stopped below.
            if (res != null)
            {
                ((VerizonAppPrefs) VerizonAppPrefs.getInstance(context)).setLastDefinitionUpdate(System.currentTimeMillis());
            }
            context.stopService(new Intent(context, DefinitionUpdateService.class));
        }

        @Override
        public void onStatusChanged(McsUpdate.Status status)
        {
        }

        @Override
        public void onCanceled(McsUpdateMgr.UpdateTask ut)
        {
            context.stopService(new Intent(context, DefinitionUpdateService.class));
        }
    }
}
