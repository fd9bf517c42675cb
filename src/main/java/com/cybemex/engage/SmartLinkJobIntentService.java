/*
 * Background job under id 1001 that either asks SmartLinkImpl to fetch a pending SmartLink or
 * delivers a deferred-deeplink SmartLink, chosen by the action extra. enqueueDeferredDeeplink
 * carries the SmartLink as its JSON string. enqueuePendingSmartLink carries only a flag saying
 * whether a callback was given; the callback itself is looked up again from Engage when the work
 * runs. onHandleWork rebuilds the input it needs and hands it to the listener.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.EngageJobIntentService;
import androidx.core.app.JobIntentService;

import java.util.Locale;

import org.json.JSONException;

/**
 * Runs SmartLink work in the background: requesting a pending SmartLink and
 * tracking deferred deeplinks.
 *
 * @see SmartLinkListener
 */
public class SmartLinkJobIntentService extends EngageJobIntentService {

    static void enqueueDeferredDeeplink(Context context, SmartLink smartLink) {
        Intent intent = new Intent();
        intent.putExtra("action", "trackDeferredDeeplink");
        // The SmartLink is written with toJson and parsed back with SmartLink.fromJson in
        // onHandleWork, so the delivered object holds only the fields that JSON carries.
        intent.putExtra("smartLink",  smartLink.toJson().toString());
        JobIntentService.enqueueWork(context, SmartLinkJobIntentService.class, 1001, intent);
        String.format(
                Locale.US,
                "Enqueuing SmartLink Job Id=%d, Action=%s",
                1001, "trackDeferredDeeplink"
        );
    }

    static void enqueuePendingSmartLink(Context context, SmartLinkCallback cb) {
        Intent intent = new Intent();
        intent.putExtra("action", "pendingSmartLink");
        intent.putExtra("invokeCallback", cb != null);
        JobIntentService.enqueueWork(context, SmartLinkJobIntentService.class, 1001, intent);
        String.format(
                Locale.US,
                "Enqueuing SmartLink Job Id=%d, Action=%s",
                1001, "pendingSmartLink"
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String.format(
                Locale.US,
                "Finalizing SmartLink Job Id=%d",
                1001
        );
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getStringExtra("action");
        // A new SmartLinkImpl is built for each work item, with this service as its context.
        SmartLinkListener listener = new SmartLinkImpl(this);
        String.format(
                Locale.US,
                "Starting SmartLink Job Id=%d, Action=%s",
                1001, action
        );
        if ("pendingSmartLink".equals(action)) {
            boolean invokeCallback = intent.getBooleanExtra("invokeCallback", false);
            // The callback is fetched from Engage at run time only if the enqueuer passed one.
            // Otherwise the request runs with a null callback.
            listener.requestSmartLink(invokeCallback ? Engage.getSmartLinkCallback() : null);
        } else if ("trackDeferredDeeplink".equals(action)) {
            try {
                listener.deliverSmartLink(SmartLink.fromJson(intent.getStringExtra("smartLink")));
            } catch (JSONException jx) {
                Log.e("ENG-SmLnkJobIntService", "Error tracking deferred deeplink. Unable to parse SmartLink", jx);
            }
        } else {
            String.format(
                    Locale.US,
                    "SmartLink Job Id=%s started with invalid Action=%s",
                    1001,
                    action
            );
        }
    }

}
