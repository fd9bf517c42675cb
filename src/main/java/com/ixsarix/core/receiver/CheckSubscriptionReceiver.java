package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.JobScheduler2;
import com.ixsarix.core.services.WSCommandWorker;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class CheckSubscriptionReceiver extends BroadcastReceiver {

    private static final String TAG = CheckSubscriptionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "MMSCOMMAND Received broadcast...." + intent.getAction());
        }
        // Only CHECK_SUBSCRIPTION is handled; any other action falls through the switch with no
        // effect.
        switch (QuaveVexIntents.getIntent(intent.getAction())) {
            case CHECK_SUBSCRIPTION:
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "MMSCOMMAND checking Subscription for intent - " + intent.getAction());
                }
                {
                    // The job is cancelled first and then scheduled with REPLACE. A burst of
                    // broadcasts therefore leaves one job under this id.
                    JobScheduler2.cancel(context, QuaveVexJob.CHECK_SUBSCRIPTION.getId());
                    JobScheduler2.schedule(
                            context,
                            WSCommandWorker.class,
                            QuaveVexJob.CHECK_SUBSCRIPTION.getId(),
                            1000L,
                            false,
                            true,
                            ExistingWorkPolicy.REPLACE,
                            null);
                }
                break;
        }

    }

}
