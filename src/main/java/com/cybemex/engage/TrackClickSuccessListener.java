/*
 * Handles the response to a click-tracking request by checking the statusCode field in the JSON
 * body; either outcome is only logged, and nothing is retried.
 */
package com.cybemex.engage;

import android.util.Log;

import com.android.volley.Response;

import java.util.Locale;

import org.json.JSONObject;

final class TrackClickSuccessListener implements Response.Listener {
    final SmartLinkClickTask clickTask;
    final ClickTrackingParams params;

    TrackClickSuccessListener(SmartLinkClickTask clickTask, ClickTrackingParams params) {
        this.clickTask = clickTask;
        this.params = params;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject jsonResponse = (JSONObject) response;

        Log.i("ENGAGE-SmartLinkImpl", "SmartLink click request processed");
        // A missing statusCode defaults to 0, so a successful HTTP response without that field is
        // logged as a tracking error.
        int statusCode = jsonResponse.optInt("statusCode", 0);
        if (statusCode == 200) {
            Log.i("ENGAGE-SmartLinkImpl", "SmartLink Click tracked successfully");
            String.format(Locale.US, "SmartLink Click: %s tracked successfully", params.buildRequestJson(clickTask.impl.context));
        } else {
            Log.i("ENGAGE-SmartLinkImpl", "Error tracking SmartLink Click");
            String.format(Locale.US, "Error tracking SmartLink Click - %s, Response: %s",
                    params.buildRequestJson(clickTask.impl.context), jsonResponse);
        }
    }
}
