/*
 * A POST JsonObjectRequest for click tracking whose headers are fetched from ApiHelper when Volley
 * sends it; it keeps the click task only to reach the context.
 */
package com.cybemex.engage;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

final class TrackClickRequest extends JsonObjectRequest {
    final SmartLinkClickTask clickTask;

    TrackClickRequest(SmartLinkClickTask clickTask, String url,
                      JSONObject jsonRequest, Response.Listener listener,
                      Response.ErrorListener errorListener) {
        super(Method.POST, url, jsonRequest, listener, errorListener);
        this.clickTask = clickTask;
    }

    @Override
    public final Map<String, String> getHeaders() {
        return ApiHelper.getInstance(clickTask.impl.context).getHeaders();
    }
}
