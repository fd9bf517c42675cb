package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Starts the uninstall watch (FilteringAndMonitoringService).
 */
public class FilterAndMonitoringWorker extends Worker {

    public FilterAndMonitoringWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        context.startService(new Intent(context, FilteringAndMonitoringService.class));
        return Result.success();
    }
}
