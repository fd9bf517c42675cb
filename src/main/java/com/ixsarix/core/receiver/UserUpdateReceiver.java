package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.core.services.WSCommandWorker;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class UserUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = CheckSubscriptionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "MMSCOMMAND Received broadcast...." + intent.getAction());
        }
        // Only ACTION_USER_UPDATE is handled; any other action is ignored.
        switch (QuaveVexIntents.getIntent(intent.getAction())) {
            case ACTION_USER_UPDATE:
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "MMSCOMMAND user update command for intent - " + intent.getAction());
                }

                {
                    // The job is cancelled before scheduling, so repeated broadcasts leave one job
                    // for this id. This overload passes no ExistingWorkPolicy.
                    JobScheduler2.cancel(context, QuaveVexJob.ACTION_USER_UPDATE.getId());
                    JobScheduler2.schedule(
                            context,
                            WSCommandWorker.class,
                            QuaveVexJob.ACTION_USER_UPDATE.getId(),
                            1000L,
                            false,
                            true);
                }
                break;
        }

    }

}
