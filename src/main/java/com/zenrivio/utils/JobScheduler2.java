package com.zenrivio.utils;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Runs a worker for a job id after a delay through WorkManager; the worker finds the id under
 * "JOB_ID" in its input. One job id is one unique work: a new schedule replaces the waiting one.
 */
public class JobScheduler2 {
    public static final String JOB_ID = "JOB_ID";

    public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId,
            long delayMillis, boolean requiresNetwork) {
        schedule(context, worker, jobId, delayMillis, requiresNetwork, true, ExistingWorkPolicy.REPLACE, null);
    }

    public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId,
            long delayMillis, boolean requiresNetwork, boolean persisted) {
        schedule(context, worker, jobId, delayMillis, requiresNetwork, persisted, ExistingWorkPolicy.REPLACE, null);
    }

    public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId,
            long delayMillis, boolean requiresNetwork, boolean persisted, Data inputData) {
        schedule(context, worker, jobId, delayMillis, requiresNetwork, persisted, ExistingWorkPolicy.REPLACE, inputData);
    }

    /**
     * @param persisted kept for the JobScheduler form of these calls; WorkManager keeps every work
     *     across restarts
     */
    public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId,
            long delayMillis, boolean requiresNetwork, boolean persisted, ExistingWorkPolicy policy, Data inputData) {
        Data.Builder data = new Data.Builder();
        if (null != inputData) {
            data.putAll(inputData);
        }
        data.putInt(JOB_ID, jobId);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker)
                .setInitialDelay(Math.max(0, delayMillis), TimeUnit.MILLISECONDS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                        .build())
                .setInputData(data.build())
                .addTag(String.valueOf(jobId))
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(String.valueOf(jobId), policy, request);
    }

    public static void cancel(Context context, int jobId) {
        WorkManager.getInstance(context).cancelUniqueWork(String.valueOf(jobId));
    }

    public static void cancelAll(Context context) {
        WorkManager.getInstance(context).cancelAllWork();
    }
}
