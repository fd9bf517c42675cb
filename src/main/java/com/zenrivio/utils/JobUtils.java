/*
 * Asks the system JobScheduler to run the service once, no sooner than delayMillis from now.
 */
package com.zenrivio.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Runs a job service once, after a delay.
 */
public class JobUtils {

    public static void scheduleJob(Context context, Class<? extends JobService> service, int jobId, long delayMillis) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling an id that is already pending replaces that job.
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, service))
                .setMinimumLatency(delayMillis).build());
    }
}
