/*
 * A Volley POST that carries a delivery receipt's JSON and keeps its SendTask so the headers can
 * be built from the task's context.
 */
package com.cybemex.engage;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

final class DeliveryReceiptRequest extends JsonObjectRequest {

    final SendTask sendTask;

    DeliveryReceiptRequest(
            SendTask sendTask,
            String url,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        super(Method.POST, url, jsonRequest, listener, errorListener);
        this.sendTask = sendTask;
    }

    /**
     * The headers come from ApiHelper each time Volley asks for them, not from a value stored at
     * construction.
     */
    @Override
    public final Map<String, String> getHeaders() {
        return ApiHelper.getInstance(sendTask.context).getHeaders();
    }
}
