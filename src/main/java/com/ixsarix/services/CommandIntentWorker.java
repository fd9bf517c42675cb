package com.ixsarix.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.WorkerParameters;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSWorker;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * WorkManager counterpart of CommandIntentJobService. It sends the same two explicit broadcasts,
 * keyed by the JOB_ID input.
 */
public class CommandIntentWorker extends BaseWSWorker {
    private static final String TAG = CommandIntentWorker.class.getSimpleName();

    public CommandIntentWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // -1 is used when JOB_ID is absent, and such work matches no case.
        int jobId = this.getInputData().getInt("JOB_ID", -1);
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "WorkID = " + jobId);
        Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(jobId).name());

        try {
            // Unlisted jobs do nothing but still end with Result.success().
            switch (QuaveVexJob.getJobById(jobId)) {

                case ACTION_USER_UPDATE:
                    Intent userUpdate = new Intent(QuaveVexIntents.ACTION_USER_UPDATE.getIntentObj(getApplicationContext()));
                    // The explicit component keeps the broadcast inside this package and
                    // deliverable to the manifest receiver on Android 8 and later.
                    userUpdate.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.ixsarix.core.receiver.UserUpdateReceiver"));
                    getApplicationContext().sendBroadcast(userUpdate);
                    Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(jobId).name() + " Broadcasted");
                    break;
                case CHECK_SUBSCRIPTION:
                    Intent checkSubscription = new Intent(QuaveVexIntents.CHECK_SUBSCRIPTION.getIntentObj(getApplicationContext()));
                    checkSubscription.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.ixsarix.core.receiver.CheckSubscriptionReceiver"));
                    getApplicationContext().sendBroadcast(checkSubscription);
                    Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(jobId).name() + " Broadcasted");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }
}
