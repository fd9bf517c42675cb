/*
 * Platform JobService entry point that reads the job id from its extras and hands it to
 * UpsellNotificationComponent.handleJobTrigger, which does all the work before onStartJob returns.
 */
package com.zenrivio.verizon.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zenrivio.debug.Tracer;

/**
 * Job service that shows the upsell notification for the job id given in its extras.
 */
public class UpsellNotificationJob extends JobService {

    private static final String TAG = UpsellNotificationJob.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // A missing extra gives -1, which handleJobTrigger does not match, so the fallback
        // notification is posted.
        int id = jobParameters.getExtras().getInt("notification_id", -1);
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "Showing notification for Job Id " + id);
        }
        UpsellNotificationComponent upsellNotificationComponent =
                new UpsellNotificationComponent(getApplicationContext(), null);
        upsellNotificationComponent.handleJobTrigger(id);
        // Returning false tells the system the work is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Nothing is left running to stop, and false asks the system not to reschedule.
        return false;
    }
}
