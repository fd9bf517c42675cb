/*
 * Holds a registration reply. The JSON constructor reads the user id and status, applies the
 * channel settings and parses the in-app settings. The second constructor sets only a status.
 */
package com.cybemex.engage;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;

final class RegistrationResponse {
    EngageRegistrationStatus registrationStatus;
    UUID userId;
    InAppNotificationResponse inAppNotificationResponse;

    private int statusCode;
    private boolean channelsEnabled;

    /**
     * Throws when userId, statusCode or statusMessage is missing, or when userId is not a valid
     * UUID. statusMessage is read only to require that it is present.
     */
    RegistrationResponse(Context context, JSONObject json) throws Exception {
        userId = UUID.fromString(json.getString("userId"));
        statusCode = json.getInt("statusCode");
        json.getString("statusMessage");
        // Channels count as enabled when the key is absent.
        channelsEnabled = json.optBoolean("channelsEnabled", true);
        NotificationChannelManager.getInstance(context)
                .applyChannels(json, channelsEnabled);

        if (json.has("inAppNotificationSettings")) {
            inAppNotificationResponse = InAppNotificationResponse.fromJson(json.getJSONObject("inAppNotificationSettings"));
        }

        // Only a 200 status sets SUCCESS; any other code leaves registrationStatus null.
        if (statusCode == 200) {
            registrationStatus = EngageRegistrationStatus.SUCCESS;
        }
    }

    RegistrationResponse(EngageRegistrationStatus status) {
        registrationStatus = status;
    }
}
