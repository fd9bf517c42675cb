package com.ixsarix.services;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.BaseWSJobService;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Turns the ACTION_USER_UPDATE and CHECK_SUBSCRIPTION jobs into broadcasts aimed at a single
 * receiver class in this package.
 */
public class CommandIntentJobService extends BaseWSJobService {
    private static final String TAG = CommandIntentJobService.class.getSimpleName();

    @Override
    protected boolean handleRequest(JobParameters params) {
        Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(params.getJobId()).name());
        // Job ids other than the two cases fall through and do nothing.
        switch (QuaveVexJob.getJobById(params.getJobId())) {

            case ACTION_USER_UPDATE:
                Intent userUpdate = new Intent(QuaveVexIntents.ACTION_USER_UPDATE.getIntentObj(getApplicationContext()));
                // Naming the component makes the broadcast explicit, so only this receiver in our
                // own package gets it. Manifest receivers still get explicit broadcasts under the
                // Android 8 implicit-broadcast limits.
                userUpdate.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.ixsarix.core.receiver.UserUpdateReceiver"));
                getApplicationContext().sendBroadcast(userUpdate);
                Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(params.getJobId()).name() + " Broadcasted");
                break;
            case CHECK_SUBSCRIPTION:
                Intent checkSubscription = new Intent(QuaveVexIntents.CHECK_SUBSCRIPTION.getIntentObj(getApplicationContext()));
                checkSubscription.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.ixsarix.core.receiver.CheckSubscriptionReceiver"));
                getApplicationContext().sendBroadcast(checkSubscription);
                Logger.debug(TAG, "MMSCOMMAND " + QuaveVexJob.getJobById(params.getJobId()).name() + " Broadcasted");
                break;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means an interrupted job is not rescheduled.
        return false;
    }
}
