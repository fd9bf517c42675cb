package com.ixsarix.core.services;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixsarix.utils.QuaveVexIntents;

/**
 * Scheduled when the screen comes on (IxsaRixWorkersBroadcastReceiver): starts the uninstall
 * watch (FilteringAndMonitoringService), which runs while the screen stays on.
 */
public class FilterAndMonitoringWorker extends Worker {

    public FilterAndMonitoringWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        context.startService(QuaveVexIntents.MONITORING_SERVICE.getIntentObj(context)
                .setClass(context, FilteringAndMonitoringService.class));
        return Result.success();
    }
}
