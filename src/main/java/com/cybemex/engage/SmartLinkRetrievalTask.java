/*
 * Runnable that POSTs a smart link request with Volley and reports the result to a
 * SmartLinkCallback. run builds the request body from SmartLinkImpl.buildRequest and sends it with
 * headers from ApiHelper. Every response or error first clears SmartLinkImpl.processing. A body
 * whose statusCode is 200 becomes a SmartLink and is stored as the first smart link. If the
 * installed app is older than the link's minimum version and the link asks for it, an update
 * dialog is posted to the main thread and its button listeners get the callback; otherwise the
 * callback gets the link at once. Other outcomes map to SmartLinkError statuses, and an HTTP 401
 * clears the stored auth token and requeues this same instance, so retryCount carries over between
 * attempts.
 */
package com.cybemex.engage;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class SmartLinkRetrievalTask implements Runnable {
    final SmartLinkImpl impl;
    final Uri uri;
    final Intent intent;
    final SmartLinkCallback callback;
    /**
     * Inside the anonymous listeners, this means the listener, so the task keeps a reference to
     * itself in order to requeue itself on a 401.
     */
    final Runnable self;
    /** 401 requeues so far; after five, a 401 is reported as NETWORK_ERROR. */
    int retryCount;

    SmartLinkRetrievalTask(SmartLinkImpl impl, Uri uri, Intent intent, SmartLinkCallback callback) {
        this.impl = impl;
        this.uri = uri;
        this.intent = intent;
        this.callback = callback;
        this.self = this;
    }

    @Override
    public final void run() {
        // The uri field must be non-null, or this throws before any request is made.
        final String uriStr = uri.toString();
        AppIndexService appIndexService = new AppIndexService(impl.context);
        appIndexService.onError(uriStr);

        // The request body uses the referrer URI worked out by buildRequest, not the uri field;
        // the field is used only for the onError call and the 503 log.
        final SmartLinkRequest smartLinkRequest = impl.buildRequest(intent);
        final RequestQueue queue = ApiHelper.getInstance(impl.context).getRequestQueue();

        final String url = Constants.Engage.smartlinkUrl;

        JSONObject requestJson = smartLinkRequest.buildRequestJson(impl.context);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestJson,
                new Response.Listener() {
                    @Override
                    public final void onResponse(Object response) {
                        impl.processing = false;
                        JSONObject jsonResponse = (JSONObject) response;
                        // The status comes from the JSON body, not from the HTTP status; a missing
                        // field reads as 0 and takes the server-error branch.
                        int statusCode = jsonResponse.optInt("statusCode");
                        if (statusCode == 200) {
                            Log.i("ENGAGE-SmartLinkImpl", "Processing SmartLink");
                            String.format(Locale.US, "Processing SmartLink response: %s", jsonResponse);
                            SmartLink smartLink = new SmartLink(jsonResponse, smartLinkRequest.referrer);

                            // The raw response is stored before the version check, so it is saved
                            // whether or not a prompt follows.
                            EnginePreferences.getInstance(impl.context).setFirstSmartLink(jsonResponse.toString());

                            long currentVersion = EngageUtil.parseVersion(EngageUtil.getAppVersion(impl.context));
                            long minimumVersion = EngageUtil.parseVersion(smartLink.getMinimumClientVersion());
                            Uri originalUri = intent.getData();

                            // The prompt needs all five conditions: a store URL, a minimum
                            // version, an installed version that parses lower than it, the prompt
                            // flag, and a message. If any one fails, the link is delivered with no
                            // error.
                            if (!TextUtils.isEmpty(smartLink.getStoreUrl()) &&
                                    !TextUtils.isEmpty(smartLink.getMinimumClientVersion()) &&
                                    currentVersion < minimumVersion && smartLink.isPromptToUpdate() &&
                                    !TextUtils.isEmpty(smartLink.getUpdatePromptMessage())) {

                                Log.i("ENGAGE-SmartLinkImpl", "Prompting user to update their app");
                                try {
                                    // The try covers only building the dialog and posting it.
                                    // ShowUpdateDialogTask shows it later on the main thread, so
                                    // errors raised while showing never reach this catch.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(impl.context, R.style.AlertDialogStyle);
                                    builder.setTitle(EngageUtil.getAppLabel(impl.context));
                                    builder.setMessage(smartLink.getUpdatePromptMessage());
                                    // Because the dialog can't be cancelled, it closes only
                                    // through Update or Dismiss, whose listeners hold the callback
                                    // and the original URI.
                                    builder.setCancelable(false);

                                    builder.setPositiveButton("Update",
                                            new PromptAcceptListener(impl, smartLink, callback, originalUri));

                                    builder.setNegativeButton("Dismiss",
                                            new PromptDismissListener(impl, smartLink, callback, originalUri));

                                    new Handler(Looper.getMainLooper()).post(new ShowUpdateDialogTask(impl, builder));
                                } catch (Exception e) {
                                    // Unlike the other failures, this one passes the parsed link
                                    // along with the error.
                                    SmartLinkError smartLinkError = new SmartLinkError(SmartLinkError.Status.PROMPT_TO_UPDATE_FAILED, "Prompt to updated failed", originalUri);
                                    callback.onSmartLinkRetrieved(smartLink, smartLinkError);
                                    Log.i("ENGAGE-SmartLinkImpl", "Prompt to update failed");
                                }
                            } else {
                                callback.onSmartLinkRetrieved(smartLink, null);
                            }
                        } else {
                            Log.w("ENGAGE-SmartLinkImpl", "Failed to retrieve SmartLink");

                            SmartLinkError smartLinkError = new SmartLinkError(SmartLinkError.Status.SERVER_ERROR, "Error retrieving SmartLink. Server error", intent.getData());
                            callback.onSmartLinkRetrieved(null, smartLinkError);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public final void onErrorResponse(VolleyError error) {
                        // The flag is cleared even when a 401 requeues the task, so
                        // waitForProcessing does not wait for the retry.
                        impl.processing = false;
                        Log.w("ENGAGE-SmartLinkImpl", String.format(Locale.US, "SmartLink request: %s", error.getMessage()));
                        // Connection failures and timeouts are reported before any HTTP status is
                        // looked at.
                        if (error instanceof NoConnectionError) {
                            SmartLinkError smartLinkError = new SmartLinkError(SmartLinkError.Status.NO_CONNECTION, "Error retrieving SmartLink. No connection error", intent.getData());
                            callback.onSmartLinkRetrieved(null, smartLinkError);
                            return;
                        } else if (error instanceof TimeoutError){
                            SmartLinkError smartLinkError = new SmartLinkError(SmartLinkError.Status.NETWORK_ERROR, "Error retrieving SmartLink. Network error", intent.getData());
                            callback.onSmartLinkRetrieved(null, smartLinkError);
                            return;
                        }

                        if (error != null && error.networkResponse != null) {
                            Log.i("ENGAGE-SmartLinkImpl", "Error retrieving SmartLink");
                            String.format(Locale.US, "Error retrieving SmartLink: %s", error.getMessage());
                            switch (error.networkResponse.statusCode) {
                                // Drops the stored token and requeues this same task as a
                                // SMARTLINK job, at most five times.
                                case 401: {
                                    // Session unauthorized. Remove the authToken and retry
                                    EnginePreferences.getInstance(impl.context).remove2("authToken");

                                    // The post-increment compares the old value, so counts 0 to 4
                                    // requeue. The sixth 401 sees 5, sets the count to 6 and
                                    // breaks out.
                                    if (retryCount++ < 5) {
                                        Engage.EngageTask task = new Engage.EngageTask(self);
                                        task.jobType = Constants.Engage.RequestType.SMARTLINK;
                                        Engage.enqueueTask(task);
                                        return;
                                    }
                                    // The break falls through to the generic NETWORK_ERROR below.
                                    break;
                                }
                                // A 503 reports the same NETWORK_ERROR status, but first logs the
                                // uri field together with the error.
                                case 503: {
                                    Log.w("ENGAGE-SmartLinkImpl", String.format(Locale.US, "Error retrieving SmartLink=%s. Service Unavailable", uri), error);
                                    SmartLinkError smartLinkError = new SmartLinkError(SmartLinkError.Status.NETWORK_ERROR, "Error retrieving SmartLink. Network error", intent.getData());
                                    callback.onSmartLinkRetrieved(null, smartLinkError);
                                    return;
                                }
                            }
                        }

                        // Status codes not handled in the switch, and errors without a network
                        // response, end here.
                        SmartLinkError smartLinkError = new SmartLinkError(SmartLinkError.Status.NETWORK_ERROR, "Error retrieving SmartLink. Network error", intent.getData());
                        callback.onSmartLinkRetrieved(null, smartLinkError);
                    }
                }) {
            @Override
            public final Map<String, String> getHeaders() {
                // Volley asks for headers each time the request is sent, so a requeued attempt
                // fetches them again instead of reusing the earlier ones.
                return ApiHelper.getInstance(impl.context).getHeaders();
            }
        };

        // Volley applies this policy itself, for example on timeouts, before onErrorResponse is
        // called. It is separate from the 401 requeue count.
        request.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
        queue.add(request);
    }
}
