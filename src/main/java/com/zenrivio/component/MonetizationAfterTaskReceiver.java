package com.zenrivio.component;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.PostponableReceiver;
import com.ixsarix.utils.QuaveVexIntents;

public class MonetizationAfterTaskReceiver extends PostponableReceiver {
    private String tag = MonetizationAfterTaskReceiver.class.getSimpleName();

    @Override
    protected void handleBroadcast(final Context context, final Intent intent) {
        // Any other action is ignored. Each matching broadcast gets a fresh AdHelper to handle it.
        if (QuaveVexIntents.WIDGET_AFTER_TASK_RECEIVER.toString().equals(intent.getAction())) {
            if (Logger.isLoggable(tag, Log.DEBUG))Logger.debug(tag,"OnReceive-Monetization");
            AdHelper adHelper= new AdHelper();
            adHelper.handleAfterTask(context,intent);

        }
    }

}
