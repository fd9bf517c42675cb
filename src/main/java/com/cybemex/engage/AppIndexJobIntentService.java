/*
 * Runs an AppIndexService refresh as queued JobIntentService work, off the main thread.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.EngageJobIntentService;
import androidx.core.app.JobIntentService;

/**
 * Refreshes the app index from the API in the background.
 */
public class AppIndexJobIntentService extends EngageJobIntentService {

    static void schedule(Context context) {
        // Job id 1003 identifies this service's work; enqueueWork needs the same id for the same
        // class every time.
        JobIntentService.enqueueWork(context, AppIndexJobIntentService.class, 1003, new Intent());
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        new AppIndexService(this).onComplete2();
    }
}
