/*
 * Reports an app install or update to the install endpoint and handles the reply. processReferrer
 * turns a referrer string into a stored install request, pending smart link and install record.
 * fetchSmartLink later reads the stored install and update requests and sends them, while
 * resolveSmartLink builds an update request and sends it at once. Each send is queued as an
 * APP_INSTALL task whose run posts JSON through the shared Volley queue. On success the listener
 * stores the tracked version, any returned smart link, transaction id and referrer user id. On
 * failure a copy with a higher retry count is stored for fetchSmartLink to resend, until
 * retryCount reaches 5.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class AppInstallTracker implements SmartLinkResolver
{
    /**
     * Used by every inner class to reach preferences and the request queue.
     */
    final Context context;

    /**
     * Nothing is sent here. The request goes out when Engage works through its task queue and runs
     * the task.
     */
    private void submitRequest(final AppInstallRequest request, final SmartLinkCallback callback)
    {
        Engage.EngageTask task = new Engage.EngageTask(new SendInstallRequest(request, callback));
        task.jobType = Constants.Engage.RequestType.APP_INSTALL;
        Engage.enqueueTask(task);
    }

    /**
     * One send of one request. It is also the runnable that the 401 path queues again unchanged.
     */
    final class SendInstallRequest implements Runnable
    {
        final AppInstallRequest request;
        final SmartLinkCallback callback;

        SendInstallRequest(AppInstallRequest request, SmartLinkCallback callback)
        {
            this.request = request;
            this.callback = callback;
        }

        /**
         * The body is taken from request.toJson() when the Volley request is built, so later
         * changes to the request object are not sent.
         */
        public void run()
        {
            com.android.volley.RequestQueue requestQueue = ApiHelper.getInstance(context).getRequestQueue();
            InstallJsonRequest jsonRequest = new InstallJsonRequest(Constants.Engage.installUrl, request.toJson(),
                    new InstallResponseListener(), new InstallErrorListener(this));

            String.format(Locale.US,"Sending App Install Request - URL: %s, Request: %s",Constants.Engage.installUrl, request.toJson());
            Log.i("ENGAGE-AppInstallServic", String.format(Locale.US,"Sending App Install Request: %s", request.transactionId));

            jsonRequest.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
            requestQueue.add(jsonRequest);
        }

        /**
         * Both fields refer to the same SendInstallRequest.
         */
        final class InstallErrorListener implements Response.ErrorListener
        {
            final SendInstallRequest sendRequest;
            final Runnable runnable;

            private InstallErrorListener(SendInstallRequest sendRequest)
            {
                super();
                this.sendRequest = sendRequest;
                this.runnable = sendRequest;
            }

            /**
             * Marks the pending smart link as processed whatever the error. A NoConnectionError or
             * TimeoutError goes straight to retry bookkeeping. Any other error first logs the HTTP
             * response if there is one, then goes through the same bookkeeping.
             */
            public void onErrorResponse(VolleyError error)
            {
                String.format(Locale.US,"Error tracking App Install Request=%s", sendRequest.request.toJson());
                Log.i("ENGAGE-AppInstallServic", "Error tracking App Install Request");

                EnginePreferences.getInstance(context).putBoolean("processedPendingSmartLink", true);

                if (error instanceof NoConnectionError || error instanceof TimeoutError)
                {
                    // Below 5, a copy from incrementRetry is stored. Install requests go through
                    // setAppInstallRequest, and every other type is stored as JSON under
                    // "appUpdateRequest". fetchSmartLink reads both the next time it runs. With
                    // retryCount 4 a copy is stored; with 5 nothing is stored and the request is
                    // only logged.
                    if (sendRequest.request.retryCount < 5)
                    {
                        if (sendRequest.request.installType == EngageInstallType.INSTALL)
                        {
                            EnginePreferences.getInstance(context).setAppInstallRequest(sendRequest.request.incrementRetry());
                        }
                        else
                        {
                            EnginePreferences.getInstance(context).putString2("appUpdateRequest", sendRequest.request.
                                    incrementRetry().toJson().toString());
                        }
                    }
                    else
                    {
                        Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Failed to track App Install. " +
                                "Max retry count reached, not retrying: %s", sendRequest.request.transactionId));
                        String.format(Locale.US, "Failed to track App Install. Max retry count reached, not retrying: %s",
                                sendRequest.request.toJson());
                    }
                }
                else
                {
                    if (error != null && error.networkResponse != null)
                    {
                        Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Error sending App Install Request=%s, Error=%s",
                                sendRequest.request.transactionId, error.toString()));

                        // On 401 the stored auth token is removed and, below the retry limit, this
                        // same request is resubmitted at once. The bookkeeping below still runs and
                        // raises its retry count, so a copy with the count raised is stored as well.
                        if (error.networkResponse.statusCode == 401 && sendRequest.request.retryCount < 5)
                        {
                            EnginePreferences.getInstance(context).remove2("authToken");

                            Engage.EngageTask task = new Engage.EngageTask(runnable);
                            task.jobType = Constants.Engage.RequestType.APP_INSTALL;
                            Engage.enqueueTask(task);
                        }
                    }

                    // Same bookkeeping as for network errors.
                    if (sendRequest.request.retryCount < 5)
                    {
                        if (sendRequest.request.installType == EngageInstallType.INSTALL)
                        {
                            EnginePreferences.getInstance(context).setAppInstallRequest(sendRequest.request.incrementRetry());
                        }
                        else
                        {
                            EnginePreferences.getInstance(context).putString2("appUpdateRequest", sendRequest.request.
                                    incrementRetry().toJson().toString());
                        }
                    }
                    else
                    {
                        Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Failed to track App Install. " +
                                "Max retry count reached, not retrying: %s", sendRequest.request.transactionId));
                        String.format(Locale.US, "Failed to track App Install. Max retry count reached, not retrying: %s",
                                sendRequest.request.toJson());
                    }
                }
            }
        }

        /**
         * A POST. Headers come from ApiHelper each time getHeaders is called, not when the request
         * is built.
         */
        final class InstallJsonRequest extends JsonObjectRequest
        {
            final SendInstallRequest sendRequest;

            InstallJsonRequest(String url, JSONObject jsonObject, Response.Listener listener, Response.ErrorListener errorListener)
            {
                super(Request.Method.POST, url, jsonObject, listener, errorListener);
                sendRequest = SendInstallRequest.this;
            }

            public Map<String, String> getHeaders()
            {
                return ApiHelper.getInstance(context).getHeaders();
            }
        }

        final class InstallResponseListener implements Response.Listener
        {
            final SendInstallRequest sendRequest;

            InstallResponseListener()
            {
                super();
                sendRequest = SendInstallRequest.this;
            }

            /**
             * Success is judged by the statusCode field of the JSON body, not the HTTP status. A
             * body without that field gives 0 and is handled as a failure.
             */
            public void onResponse(Object obj)
            {
                JSONObject response = (JSONObject)obj;
                String.format(Locale.US, "App Install request completed Response=%s", response);

                try
                {
                    if (response.optInt("statusCode") == 200)
                    {
                        // Stored before the smart-link handling, so it is kept even if that
                        // handling throws.
                        EnginePreferences.getInstance(context).putString2("trackedAppVersion", sendRequest.request.applicationVersion);

                        // With no callback, the smart link is still saved as the first smart link
                        // below. In that case this branch makes no AppInstall update, no onInstall
                        // call and no deferred deep link.
                        if (response.has("smartLink"))
                        {
                            if (callback != null)
                            {
                                SmartLink smartLink = new SmartLink(response.getJSONObject("smartLink"), null);
                                // A smart link without an id is reported to the callback as
                                // SERVER_ERROR, and nothing else in this block runs.
                                if (smartLink.getId() != null)
                                {
                                    AppInstall appInstall = EnginePreferences.getInstance(context).getAppInstall();
                                    if (appInstall != null)
                                    {
                                        EngageInstallType installType = appInstall.getInstallType();
                                        if (smartLink != null)
                                        {
                                            // The new AppInstall takes the smart link but keeps
                                            // the stored install date and install type.
                                            appInstall = new AppInstall(smartLink, appInstall.getInstallDate());
                                            appInstall.installType = installType;
                                        }
                                        // The stored AppInstall is removed either way. onInstall
                                        // is skipped when Engage.getInstance() is null.
                                        EnginePreferences.getInstance(context).remove2("appInstall");

                                        if (Engage.getInstance() != null)
                                        {
                                            Engage.getInstance().onInstall(appInstall);
                                        }
                                    }

                                    // The callback gets the smart link whether or not a stored
                                    // AppInstall was found.
                                    callback.onSmartLinkRetrieved(smartLink, null);

                                    SmartLinkJobIntentService.enqueueDeferredDeeplink(context, smartLink);
                                }
                                else
                                {
                                    callback.onSmartLinkRetrieved(null, new SmartLinkError(SmartLinkError.Status.SERVER_ERROR,
                                            "Error retrieving pending SmartLinK", null));
                                }
                            }

                            // getJSONObject throws if smartLink is not an object. The catch below
                            // then logs it, and the later steps, including the referrer user id,
                            // are skipped.
                            EnginePreferences.getInstance(context).setFirstSmartLink(response.getJSONObject("smartLink").toString());

                            String oldTransactionId = sendRequest.request.transactionId;
                            String newTransactionId = response.optString("transactionId");

                            // Only a non-empty transaction id that differs from the one sent
                            // replaces firstInstallTransactionId.
                            if (!TextUtils.isEmpty(newTransactionId) && !oldTransactionId.equals((newTransactionId)))
                            {
                                String.format(Locale.US,"Updating %s from OldTransactionId=%s to NewTransactionId=%s", "firstInstallTransactionId", oldTransactionId, newTransactionId);
                                EnginePreferences.getInstance(context).putString2("firstInstallTransactionId", newTransactionId);
                            }
                        }
                        else
                        {
                            // Without a smart link, any stored AppInstall is handed to onInstall
                            // unchanged.
                            AppInstall appInstall = EnginePreferences.getInstance(context).getAppInstall();
                            if (appInstall != null)
                            {
                                EnginePreferences.getInstance(context).remove2("appInstall");

                                if (Engage.getInstance() != null)
                                {
                                    Engage.getInstance().onInstall(appInstall);
                                }
                            }
                        }

                        if (response.has("referrerUserId"))
                        {
                            // A value that is not a UUID throws IllegalArgumentException. The
                            // catch below takes it, so the success log does not run.
                            String userId = response.getString("referrerUserId");
                            EnginePreferences.getInstance(context).setReferrerUserId(UUID.fromString(userId));
                        }

                        Log.i("ENGAGE-AppInstallServic", String.format(Locale.US,"App Install tracked successfully: %s",
                                sendRequest.request.transactionId));
                        String.format(Locale.US,"App Install tracked successfully Request=%s ",response);
                    }
                    else if (sendRequest.request.retryCount < 5)
                    {
                        if (sendRequest.request.installType == EngageInstallType.INSTALL)
                        {
                            EnginePreferences.getInstance(context).setAppInstallRequest(sendRequest.request.incrementRetry());
                        }
                        else
                        {
                            EnginePreferences.getInstance(context).putString2("appUpdateRequest", sendRequest.request.
                                    incrementRetry().toJson().toString());
                        }
                    }
                    else
                    {
                        Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Failed to track App Install. " +
                                "Max retry count reached, not retrying: %s", sendRequest.request.transactionId));
                        String.format(Locale.US, "Failed to track App Install. Max retry count reached, not retrying: %s",
                                sendRequest.request.toJson());
                    }
                }
                catch (Exception e)
                {
                    Log.e("ENGAGE-AppInstallServic", "Error sending App Install Request", e);
                }

                // Placed after the try, so it runs on success, on a non-200 body and after an
                // exception.
                EnginePreferences.getInstance(context).putBoolean("processedPendingSmartLink", true);
            }
        }
    }

    AppInstallTracker(Context context)
    {
        super();
        this.context = context;
    }

    /**
     * Only stores data; nothing is sent until fetchSmartLink picks up the saved request. The steps
     * run in this order: referrer user id, pending and first smart link, install request, the
     * processedInstallReferrer flag, then the AppInstall record.
     */
    @Override
    public final void processReferrer(String referrerString)
    {
        AppInstallRequest request = new AppInstallRequest(context, referrerString);

        if (!TextUtils.isEmpty(request.userId))
        {
            // UUID.fromString throws IllegalArgumentException on a non-UUID value. That value is
            // then skipped and the saves below still run.
            try
            {
                EnginePreferences.getInstance(context).setReferrerUserId(UUID.fromString(request.userId));
            }
            catch (IllegalArgumentException e)
            {
                Log.e("ENGAGE-AppInstallServic", "Invalid referrer user id", e);
            }
        }
        
        // When checkDeferredDeeplink is false, the smart link built from the referrer itself is
        // saved as both the pending and the first smart link. When it is true, neither is set
        // here.
        if (!request.checkDeferredDeeplink)
        {
            final String deepLinkString = new SmartLink(request).toJson().toString();
            EnginePreferences.getInstance(context).setPendingSmartLink(deepLinkString);
            EnginePreferences.getInstance(context).setFirstSmartLink(deepLinkString);
        }
        
        Log.i("ENGAGE-AppInstallServic", "Saving app install request");
        String.format(Locale.US,"Saving app install request=%s", request.toJson());
        
        EnginePreferences.getInstance(context).setAppInstallRequest(request);
        EnginePreferences.getInstance(context).putBoolean("processedInstallReferrer", true);
        
        EnginePreferences.getInstance(context).putString2("appInstall",
                new AppInstall(request).toJson().toString());
    }
    
    /**
     * Builds an UPDATE request around the stored pending smart link and queues it with the
     * caller's callback and flag.
     */
    @Override
    public final void resolveSmartLink(SmartLinkCallback callback, boolean fireDeepLinkListener)
    {
        SmartLink pendingSmartLink = EnginePreferences.getInstance(context).getPendingSmartLink(false);
        AppInstallRequest request = new AppInstallRequest(context, EngageInstallType.UPDATE, pendingSmartLink, fireDeepLinkListener);
        submitRequest(request, callback);
    }
    
    /**
     * Both stored requests can go out in one call. The install request carries the caller's
     * callback; the update request carries none, so its response reaches no callback.
     */
    @Override
    public final void fetchSmartLink(SmartLinkCallback callback)
    {
        AppInstallRequest request = EnginePreferences.getInstance(context).getAppInstallRequest(context, true);

        if (request != null)
        {
            submitRequest(request, callback);
        }

        request = EnginePreferences.getInstance(context).getAppUpdateRequest(context);
        if (request != null)
        {
            String.format(Locale.US, "Submitting throttled App Update Request=%s",request.toJson());
            submitRequest(request, null);
        }
    }
}
