/*
 * Server response for in-app notifications that extends the shared base response with polling
 * settings read from the same JSON object.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class InAppNotificationResponse extends BaseResponse {
    private boolean pollingEnabled;
    private int pollingInterval;
    private int pollingDelay;

    public static InAppNotificationResponse fromJson(JSONObject response) {
        // The base parser builds the instance. If it returns null, the polling fields are never
        // read and null is returned.
        InAppNotificationResponse notificationResponse = (InAppNotificationResponse) BaseResponse.fromJson(response, InAppNotificationResponse.class);

        if (notificationResponse != null) {
            try {
                // Missing keys fall back to defaults: polling enabled, an interval of 259200 and a
                // delay of -1.
                notificationResponse.pollingEnabled = response.optBoolean("pollingEnabled", true);
                notificationResponse.pollingInterval = response.optInt("pollingInterval", 259200);
                notificationResponse.pollingDelay = response.optInt("pollingDelay", -1);
            } catch (Exception e) {
                String.format(
                        Locale.US, "Error parsing InAppNotification Response=%s",
                        response
                );
                Log.w("ENGAGE-InAppNotifResp", "Error parsing InAppNotification response");
            }
        }

        return notificationResponse;
    }

    public int getPollingDelay() {
        return pollingDelay;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public boolean isPollingEnabled() {
        return pollingEnabled;
    }
}
