package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.common.DeleteSmsTask;

public class DeleteRequestHandler extends BroadcastReceiver {

    private static final String TAG = DeleteRequestHandler.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Received broadcast...." + intent.getAction());
        }

        // Only the lockservice_delsms action starts a delete. The task gets the application
        // context and the original intent.
        if (intent.getAction().compareTo("com.ixsarix.lockservice_delsms") == 0) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Starting DeleteSMS thread for intent - " + intent.getAction());
            }

            //Create a task to delete SMS
            DeleteSmsTask r = new DeleteSmsTask(
                    context.getApplicationContext(),
                    intent
            );
            //execute this Task
            r.execute();
        }

    }
}
