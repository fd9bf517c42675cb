/*
 * Builds an instrumentation event JSON string. event_data holds only the method name. It is
 * wrapped with the caller's application id, the event type and a timestamp in seconds under the
 * "event" key.
 */
package com.alvavo.csp.reportevent;

import android.content.Context;

import com.zenrivio.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentationEvent {
    private static final String TAG = "InstrumentationEvent";

    public static final String CSP_REPORT_EVENT = "event";
    public static final String CSP_REPORT_EVENT_APPID = "ApplicationID";
    public static final String CSP_REPORT_EVENT_TIMESTAMP = "timestamp";
    public static final String CSP_REPORT_EVENT_DATA = "event_data";
    public static final String CSP_REPORT_EVENT_TYPE = "EventType";
    public static final String CSP_REPORT_EVENT_METHODNAME = "MethodName";

    /**
     * The caller supplies the event type string, and it is copied into EventType unchanged.
     * Because the outer put comes last, a JSONException makes the method return "{}".
     */
    public String toJSONString(Context context, String appId, String eventType, String methodName) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject jsonEventDataObject = new JSONObject();
            jsonEventDataObject.put(CSP_REPORT_EVENT_METHODNAME, methodName);

            JSONObject jsonObjectContent = new JSONObject();
            jsonObjectContent.put(CSP_REPORT_EVENT_APPID, appId);
            jsonObjectContent.put(CSP_REPORT_EVENT_TYPE, eventType);
            // Milliseconds are divided by 1000, so the timestamp is in whole seconds.
            jsonObjectContent.put(CSP_REPORT_EVENT_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000L));
            jsonObjectContent.put(CSP_REPORT_EVENT_DATA, jsonEventDataObject);

            jsonObject.put(CSP_REPORT_EVENT, jsonObjectContent);
        } catch (JSONException e) {
            Logger.error(TAG, "JSON Exception: " + e);
        }
        return jsonObject.toString();
    }
}
