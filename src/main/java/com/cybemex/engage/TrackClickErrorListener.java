/*
 * Handles a failed click-tracking request. Connection errors, timeouts and errors without an HTTP
 * response are only logged. A 401 clears the stored auth token and re-enqueues the original
 * SmartLinkClickTask as a SMARTLINK job; other status codes are logged and dropped.
 */
package com.cybemex.engage;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

final class TrackClickErrorListener implements Response.ErrorListener {
    final SmartLinkClickTask clickTask;
    final ClickTrackingParams params;

    TrackClickErrorListener(SmartLinkClickTask clickTask, ClickTrackingParams params) {
        this.clickTask = clickTask;
        this.params = params;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        Log.w("ENGAGE-SmartLinkImpl", String.format(Locale.US, "Tracking SmartLink click failed: %s", error.getMessage()));
        if (error instanceof NoConnectionError || error instanceof TimeoutError ||
                error == null || error.networkResponse == null) {
            return;
        }

        Log.i("ENGAGE-SmartLinkImpl", "Error tracking SmartLink Click");
        String.format(Locale.US, "Error tracking SmartLink Click - %s, Error: %s",
                params.buildRequestJson(clickTask.impl.context), error.getMessage());

        if (error.networkResponse.statusCode == 401) {
            // Session unauthorized. Remove the authToken and retry
            EnginePreferences.getInstance(clickTask.impl.context).remove2("authToken");
            // clickTask.self is the same task object, so the retry builds the click parameters and
            // the request again.
            Engage.EngageTask task = new Engage.EngageTask(clickTask.self);
            task.jobType = Constants.Engage.RequestType.SMARTLINK;
            Engage.enqueueTask(task);
        }
    }
}
