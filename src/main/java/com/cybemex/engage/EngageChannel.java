/*
 * Parses one notification channel definition from JSON into plain fields, filling defaults for the
 * optional settings so callers can build a platform channel from it.
 */
package com.cybemex.engage;

import android.app.NotificationManager;
import android.graphics.Color;
import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EngageChannel {
    String id;
    String name;
    String description;
    int importance;
    boolean vibrate;
    long[] vibrationPattern;
    boolean enableLights;
    String lightColor;

    /**
     * id, name and description are required. If one is missing, the outer catch logs it and each
     * later field keeps its Java default (null, 0 or false).
     */
    EngageChannel(JSONObject body) {
        try {
            id = body.getString("id");
            name = body.getString("name");
            description = body.getString("description");
            lightColor = body.optString("lightColor");
            try {
                // A missing lightColor reads as an empty string, which parseColor rejects, so
                // absent and invalid colors both fall back to #FF0000.
                Color.parseColor(lightColor);
            } catch (Exception e) {
                Log.w("ENGAGE-EngageChannel", String.format(Locale.US, "Invalid light Color=%s", lightColor), e);
                lightColor = "#FF0000";
            }
            importance = body.optInt("importance", NotificationManager.IMPORTANCE_HIGH);
            vibrate = body.optBoolean("vibrate", true);
            enableLights = body.optBoolean("enableLights", true);
            JSONArray vibrationArray = null;
            try {
                if (body.has("vibrationPattern")){
                    vibrationArray = body.getJSONArray("vibrationPattern");
                    vibrationPattern = new long[vibrationArray.length()];
                    for (int i = 0; i < vibrationArray.length(); i++) {
                        vibrationPattern[i] = vibrationArray.getLong(i);
                    }
            } else {
                    // Without a vibrationPattern key, or when any element is not a number, the
                    // pattern becomes Constants.Engage.retryDelays.
                    vibrationPattern=Constants.Engage.retryDelays;
                }
            } catch (Exception e) {
                Log.w("ENGAGE-EngageChannel", String.format(Locale.US, "Error parsing Vibration Pattern=%s", vibrationArray), e);
                vibrationPattern=Constants.Engage.retryDelays;
            }

        } catch (Exception e) {
            Log.e("ENGAGE-EngageChannel", "Error parsing engage channels", e);
        }
    }
}
