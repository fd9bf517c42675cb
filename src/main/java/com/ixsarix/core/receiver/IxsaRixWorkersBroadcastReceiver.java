package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.core.services.FilterAndMonitoringWorker;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class IxsaRixWorkersBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = IxsaRixWorkersBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Action = " + action);
        }
        // A null action is ignored. The match against the monitoring intent's action ignores case.
        if(action != null) {
            if(action.equalsIgnoreCase(QuaveVexIntents.MONITORING_SERVICE.getIntentObj(context).getAction())) {
                // REPLACE means each matching broadcast replaces any job already under the
                // monitoring id.
                JobScheduler2.schedule(context, FilterAndMonitoringWorker.class, QuaveVexJob.MONITORING_SERVICE.getId(), 0l, false, false, ExistingWorkPolicy.REPLACE, null);
            }
        }
    }
}
