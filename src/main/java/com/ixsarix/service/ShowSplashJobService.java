package com.ixsarix.service;

import android.app.job.JobParameters;
import android.content.Intent;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.SplashActivity;
import com.zenrivio.commandService.BaseWSJobService;
import com.ixsarix.utils.QuaveVexJob;

/*
    This Job Service launches the Splash Activity when the SHOW_SPLASH job runs.
*/
public class ShowSplashJobService extends BaseWSJobService {
    private static String TAG = ShowSplashJobService.class.getSimpleName();

    @Override
    protected boolean handleRequest(JobParameters params) {
        Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(params.getJobId()).name() + params.getJobId());
        if (params.getJobId() == QuaveVexJob.SHOW_SPLASH.getId()) {
            Logger.debug(TAG, "Splash Job Service called to launch SplashActivity");
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity. Without it Android throws instead of
            // launching.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells JobScheduler not to reschedule this job if it is stopped early.
        return false;
    }
}
