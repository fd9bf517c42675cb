/*
 * Holds the device's registration record and converts it to and from the JSON that
 * EnginePreferences stores. fromJson and toJson use the same keys, with optional keys written only
 * when set. updateActiveNotifications serializes NotificationRecord objects into the
 * activeNotifications array and saves the whole user, and getActiveNotifications rebuilds the
 * records from that array.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model that represents the device's user registration state.
 */

public class User {
    UUID userId;
    EngageUserState registrationState;
    String pushToken;
    String appVersion;
    String osVersion;
    String sdkVersion;
    String locale;
    boolean pushEnabled;
    JSONObject campaign;
    String delayedQueue;
    JSONArray activeNotifications;
    int registrationRetry;
    long registrationTimestamp;

    /**
     * Returns null rather than throwing when the string is not JSON or lacks any of userId (which
     * must also parse as a UUID), appVersion, osVersion, pushToken, sdkVersion or pushEnabled; the
     * error is logged.
     */
    static User fromJson(String user) {
        try {
            JSONObject userJson = new JSONObject(user);
            User result = new User();
            result.userId = UUID.fromString(userJson.getString("userId"));
            // A missing state falls back to the ANONYMOUS string before parsing.
            result.registrationState = EngageUserState.parse(
                    userJson.optString("registrationState", EngageUserState.ANONYMOUS.toString())
            );
            result.appVersion = userJson.getString("appVersion");
            result.osVersion = userJson.getString("osVersion");
            result.pushToken = userJson.getString("pushToken");
            result.sdkVersion = userJson.getString("sdkVersion");
            // optString gives an empty string when locale is absent, matching toJson, which omits
            // an empty locale.
            result.locale = userJson.optString("locale");
            result.pushEnabled = userJson.getBoolean("pushEnabled");

            if (userJson.has("campaign")) {
                result.campaign = userJson.getJSONObject("campaign");
            }

            if (userJson.has("delayedQueue")) {
                result.delayedQueue = userJson.getString("delayedQueue");
            }

            if (userJson.has("activeNotifications")) {
                result.activeNotifications = userJson.getJSONArray("activeNotifications");
            }

            // A missing retry count and timestamp both default to 0.
            result.registrationRetry = userJson.optInt("registrationRetry", 0);
            result.registrationTimestamp = userJson.optLong("registrationTimestamp", 0);

            return result;
        } catch (Exception ex) {
            Log.e("ENGAGE-User", "Error parsing user json", ex);
            return null;
        }
    }

    final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null userId or registrationState throws here; the catch logs it, and the returned
            // object holds only the keys put before the failure.
            json.put("userId", getUserId().toString());
            json.put("registrationState", getRegistrationState().toString());
            // org.json's put removes the key for a null value, so a null appVersion, osVersion,
            // pushToken or sdkVersion is left out, and fromJson would then return null for this
            // output.
            json.put("appVersion", appVersion);
            json.put("osVersion", osVersion);
            json.put("pushToken", pushToken);
            json.put("sdkVersion", sdkVersion);
            json.put("pushEnabled", pushEnabled);

            if (!TextUtils.isEmpty(locale)) {
                json.put("locale", locale);
            }

            if (campaign != null) {
                json.put("campaign", campaign);
            }

            if (!TextUtils.isEmpty(delayedQueue)) {
                json.put("delayedQueue", delayedQueue);
            }

            if (activeNotifications != null) {
                json.put("activeNotifications", activeNotifications);
            }

            json.put("registrationRetry", registrationRetry);
            json.put("registrationTimestamp", registrationTimestamp);
        } catch (Exception ex) {
            Log.e("ENGAGE-User", "Error populating user json", ex);
        }

        return json;
    }

    /**
     * Replaces the stored array with the given records rather than merging them, then persists the
     * whole user through EnginePreferences.
     */
    final void updateActiveNotifications(Context context, List<ActiveNotificationManager.NotificationRecord> activeNotifications) {
        JSONArray jsonArr = new JSONArray();
        for (ActiveNotificationManager.NotificationRecord notification : activeNotifications) {
            jsonArr.put(notification.toJson());
        }
        this.activeNotifications = jsonArr;
        EnginePreferences.getInstance(context).saveUser(this);
    }

    final List<ActiveNotificationManager.NotificationRecord> getActiveNotifications() {
        List<ActiveNotificationManager.NotificationRecord> registry = new ArrayList<>();
        if (activeNotifications != null) {
            try {
                // A record that fails to parse ends the loop; the returned list holds the records
                // read before it, and a null array gives an empty list.
                for (int i=0;i< activeNotifications.length();i++) {
                    registry.add(new ActiveNotificationManager.NotificationRecord(
                            activeNotifications.getJSONObject(i)
                    ));
                }
            } catch (Exception ex) {
                Log.e("ENGAGE-User", "Error creating list of active notifications", ex);
            }
        }

        return registry;
    }

    public EngageUserState getRegistrationState() {
        return registrationState;
    }

    public UUID getUserId() {
        return userId;
    }

}
