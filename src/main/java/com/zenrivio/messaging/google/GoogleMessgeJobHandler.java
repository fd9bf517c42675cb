/*
 * Processes FCM messages on a JobIntentService queue. enqueueJob submits the intent under job id
 * 1010. onHandleWork initialises the app framework before passing a copy of the extras to
 * MessagingManager as an FCM message.
 */
package com.zenrivio.messaging.google;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.messaging.MessagingManager;

public class GoogleMessgeJobHandler extends JobIntentService {

    static void enqueueJob(Context context, Intent intent) {
        // JobIntentService expects every enqueue for this class to use the same job id.
        enqueueWork(context, GoogleMessgeJobHandler.class, 1010, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        AppFramework.getInstance(this).initialize();
        Bundle bundle = intent.getExtras();
        MessagingManager msgMgr = new MessagingManager(this);
        msgMgr.dispatchMessage("FCM", new Bundle(bundle));
    }

}
