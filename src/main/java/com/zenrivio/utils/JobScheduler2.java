package com.zenrivio.utils;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the app's jobs as one-time WorkManager work, one unique work per job id; the worker
 * finds the job id in its input under "JOB_ID".
 */
public final class JobScheduler2 {
    public static final String JOB_ID = "JOB_ID";

    private JobScheduler2() {
    }

    public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId, long delayMs,
            boolean persisted) {
        schedule(context, worker, jobId, delayMs, persisted, false, ExistingWorkPolicy.REPLACE, null);
    }

    public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId, long delayMs,
            boolean persisted, boolean needsNetwork) {
        schedule(context, worker, jobId, delayMs, persisted, needsNetwork, ExistingWorkPolicy.REPLACE, null);
    }

    public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId, long delayMs,
            boolean persisted, boolean needsNetwork, Data data) {
        schedule(context, worker, jobId, delayMs, persisted, needsNetwork, ExistingWorkPolicy.REPLACE, data);
    }

    public static void scheduleWork(Context context, Class<? extends ListenableWorker> worker, int jobId, long delayMs,
            boolean persisted, boolean needsNetwork, Data data) {
        schedule(context, worker, jobId, delayMs, persisted, needsNetwork, ExistingWorkPolicy.APPEND_OR_REPLACE, data);
    }

    public static void schedule(Context context, Class<? extends ListenableWorker> worker, int jobId, long delayMs,
            boolean persisted, boolean needsNetwork, ExistingWorkPolicy policy, Data data) {
        Data.Builder input = new Data.Builder();
        if (data != null) {
            input.putAll(data);
        }
        input.putInt(JOB_ID, jobId);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker)
                .setInitialDelay(Math.max(0L, delayMs), TimeUnit.MILLISECONDS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(needsNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED).build())
                .setInputData(input.build())
                .addTag(name(jobId))
                .build();
        workManager(context).enqueueUniqueWork(name(jobId), policy, request);
    }

    /** Repeating work every periodMs, one unique work per job id; work already set keeps its period. */
    public static void schedulePeriodicWork(Context context, Class<? extends ListenableWorker> worker, int jobId,
            boolean persisted, boolean needsNetwork, long periodMs) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, periodMs, TimeUnit.MILLISECONDS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(needsNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED).build())
                .setInputData(new Data.Builder().putInt(JOB_ID, jobId).build())
                .addTag(name(jobId))
                .build();
        workManager(context).enqueueUniquePeriodicWork(name(jobId), ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void cancel(Context context, int jobId) {
        workManager(context).cancelUniqueWork(name(jobId));
    }

    public static void cancelAll(Context context) {
        workManager(context).cancelAllWork();
    }

    private static String name(int jobId) {
        return "job-" + jobId;
    }

    /** The app starts WorkManager itself when no startup provider did; the app runs in the process named for its package. */
    private static synchronized WorkManager workManager(Context context) {
        try {
            return WorkManager.getInstance(context);
        } catch (IllegalStateException notStarted) {
            WorkManager.initialize(context.getApplicationContext(),
                    new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build());
            return WorkManager.getInstance(context);
        }
    }

    /** Whether the job of that id is waiting or running. */
    public static boolean findWork(Context context, String jobId) {
        try {
            for (androidx.work.WorkInfo info : workManager(context).getWorkInfosForUniqueWork("job-" + jobId).get()) {
                if (!info.getState().isFinished()) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
