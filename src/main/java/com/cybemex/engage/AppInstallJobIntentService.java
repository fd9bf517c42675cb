package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.EngageJobIntentService;
import androidx.core.app.JobIntentService;

/**
 * Sends the stored app install and update requests in the background; the smart link an install
 * answer carries goes to the callback the app gave Engage.
 */
public class AppInstallJobIntentService extends EngageJobIntentService {

    static void start(Context context, SmartLinkCallback cb) {
        Intent intent = new Intent();
        intent.putExtra("invokeCallback", cb != null);
        JobIntentService.enqueueWork(context, AppInstallJobIntentService.class, 1000, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        boolean invokeCallback = intent.getBooleanExtra("invokeCallback", false);
        new AppInstallTracker(this).fetchSmartLink(invokeCallback ? Engage.getSmartLinkCallback() : null);
    }
}
