/*
 * Resolves deferred smart links at install time and enqueues click handling for them.
 * requestSmartLink looks up the install referrer only on what looks like a first run, falling back
 * to the referrer from the Play broadcast. It hands the campaign to AppInstallTracker, then either
 * delivers a stored pending smart link straight to the callback or passes the callback to
 * AppInstallJobIntentService. buildRequest finds the referring URI for a link-opening intent, and
 * processClick wraps a SmartLinkClickTask in an Engage task of type SMARTLINK. The static
 * processing flag is shared with retrieval tasks, which clear it when their request finishes, and
 * waitForProcessing polls it.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.ReferrerDetails;

import java.util.Locale;

final class SmartLinkImpl implements SmartLinkListener {
    /**
     * It is volatile so that a thread polling in waitForProcessing sees the flag cleared by the
     * Volley response threads.
     */
    static volatile boolean processing = false;
    final Context context;

    public SmartLinkImpl(Context context) {
        this.context = context;
    }

    @Override
    public final void requestSmartLink(final SmartLinkCallback callback) {
        boolean referrerProcessed = EnginePreferences.getInstance(context).isInstallReferrerProcessed();

        ReferrerDetails referrerDetails = null;
        boolean appInstallTracked = true;
        // A fresh install is taken to mean the referrer is not yet processed and no app version is
        // stored. Only then is the Play referrer queried and the referrer processed.
        if (!referrerProcessed && TextUtils.isEmpty(EnginePreferences.getInstance(context).getAppVersion())) {
            appInstallTracked = false;
            ReferrerProvider installReferrerHelper = InstallReferrerHelper.getInstance(context);
            referrerDetails = installReferrerHelper.getReferrerDetails();
        }

        SmartLinkResolver referrerProcessor = new AppInstallTracker(context);

        // With no referrer found, an empty campaign is still passed to processReferrer on a first
        // run.
        String campaign = "";
        if (referrerDetails != null) {
            campaign = referrerDetails.getInstallReferrer();
        } else if (!TextUtils.isEmpty(Engage.getBroadcastReferrer())) {
            // Fallback to using Google Play Referrer Broadcast
            campaign = Engage.getBroadcastReferrer();
            Log.i("ENGAGE-SmartLinkImpl", "Falling back to referrer received from Google Play Broadcast");
        } else {
            Log.w("ENGAGE-SmartLinkImpl", "Install referrer not retrieved from Google Play");
        }

        if (!appInstallTracked) {
            referrerProcessor.processReferrer(campaign);
        } else {
            Log.i("ENGAGE-SmartLinkImpl", "App install already processed");
        }

        //Check to see if referrer was successfully retrieved..
        AppInstallRequest appInstallRequest = EnginePreferences.getInstance(context).getAppInstallRequest(context, false);
        String.format(Locale.US, "Waited %dms for Google Play referrer - %s", 5000, appInstallRequest != null ? "referrer received" : "referrer not received");

        SmartLink pendingSmartLink = EnginePreferences.getInstance(context).getPendingSmartLink(true);
        if (pendingSmartLink != null) {
            // The flag is stored before the callback and the click task run.
            EnginePreferences.getInstance(context).putBoolean("processedPendingSmartLink", true);
            // On this path the callback receives the pending link directly, and the service is
            // started without it.
            AppInstallJobIntentService.start(context, null);
            callback.onSmartLinkRetrieved(pendingSmartLink, null);

            //Deliver SmartLink on app installation
            deliverSmartLink(pendingSmartLink);
            return;
        }

        // With no pending link, the callback is handed to the service to be answered there.
        AppInstallJobIntentService.start(context, callback);
    }

    @Override
    public final void deliverSmartLink(SmartLink smartLink) {
        processClick(smartLink, Constants.Engage.UpdatePromptType.APP, Constants.Engage.DeeplinkType.APP_DEFERRED_DEEPLINK);
    }

    final SmartLinkRequest buildRequest(Intent intent) {
        Uri uri;
        // Activity.getReferrer needs API 22, so older devices and non-Activity contexts read
        // EXTRA_REFERRER_NAME instead.
        if (Build.VERSION.SDK_INT >= 22 && context instanceof Activity) {
            uri = ((Activity) context).getReferrer();
        } else {
            try {
                String referrer = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
                // A missing extra makes Uri.parse fail; the catch turns that into a null uri.
                uri = Uri.parse(referrer);
            } catch (Exception ex) {
                uri = null;
                Log.i("ENGAGE-SmartLinkImpl", "Unable to retrieve SmartLink referrer");
            }
        }

        return new SmartLinkRequest(context, intent, uri);
    }

    /**
     * Polls every 100 ms for at most 3000 ms, which is 30 sleeps. It returns early once processing
     * is false, and a sleep that is interrupted still counts toward the limit.
     */
    public static void waitForProcessing() {
        int duration = 0;
        while (processing && duration < 3000) {
            try {
                Thread.sleep(100);
            } catch (Exception ignored) {
            }

            duration += 100;
        }
        String.format(Locale.US, "Waited Duration=%dms for SmartLink processing to complete", duration);
    }

    /**
     * The click is not handled here; it runs later, when the Engage queue reaches the task.
     */
    final void processClick(SmartLink smartLink, Constants.Engage.UpdatePromptType category, Constants.Engage.DeeplinkType deeplinkType) {
        Log.i("ENGAGE-SmartLinkImpl", "Processing SmartLink click request");
        Engage.EngageTask task = new Engage.EngageTask(
                new SmartLinkClickTask(this, smartLink, category, deeplinkType));

        task.jobType = Constants.Engage.RequestType.SMARTLINK;
        Engage.enqueueTask(task);
    }
}
