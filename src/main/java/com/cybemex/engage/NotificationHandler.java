/*
 * Callbacks for incoming notification data in its several forms (JSON payload, intent, extras map)
 * and for notification events.
 */
package com.cybemex.engage;

import android.content.Intent;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

interface NotificationHandler {

    void onPayload(JSONObject content);
    void onIntent(Intent intent);
    void onExtras(Map extras);
    void onEvent(String client, String action, String message, boolean taggedUser, UUID userId);
}
