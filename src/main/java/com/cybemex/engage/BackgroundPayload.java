/*
 * Reads a background payload from JSON, taking the shared fields from BasePayload2.fromJson and
 * adding an action and a nested data object.
 */
package com.cybemex.engage;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

class BackgroundPayload extends BasePayload2 {

    String action;
    JSONObject data;

    static BackgroundPayload fromJson(JSONObject json) {

        final BackgroundPayload result =
                (BackgroundPayload) BasePayload2.fromJson(json, BackgroundPayload.class);

        try {
            result.action = json.optString("action");
            // A missing "data" key throws here, which leaves data null after action is already
            // set; text that is not a JSON object does the same.
            result.data = !TextUtils.isEmpty(json.getString("data"))
                    ? new JSONObject(json.optString("data"))
                    : new JSONObject();

        } catch (Exception e) {
            Log.w("ENGAGE-BackgroundPay", "Error parsing background payload", e);
        }
        return result;
    }
}
