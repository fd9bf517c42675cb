package com.ixsarix.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.WorkerParameters;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.SplashActivity;
import com.zenrivio.commandService.BaseWSWorker;
import com.ixsarix.utils.QuaveVexJob;

/*
    This Job Worker launches the Splash Activity when the SHOW_SPLASH job runs.
*/
public class ShowSplashWorker extends BaseWSWorker {
    private static String TAG = ShowSplashWorker.class.getSimpleName();

    @Override
    public Result doWork() {

        // A missing JOB_ID yields -1, which matches no job. The work then succeeds without
        // launching anything.
        int jobId = this.getInputData().getInt("JOB_ID", -1);
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "WorkID = " + jobId);
        Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(jobId).name() + jobId);

        try {
            if (jobId == QuaveVexJob.SHOW_SPLASH.getId()) {
                Logger.debug(TAG, "Splash Job Worker called to launch SplashActivity");
                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, or
                // startActivity throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }

    public ShowSplashWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }
}
