/*
 * Receives Firebase Cloud Messaging callbacks: new tokens are stored in settings and passed to the
 * message-push helper, and each incoming data message is routed one of three ways. A message the
 * push helper recognizes is handled by it. Otherwise the data map is rebuilt as JSON and checked
 * for a timeline payload, which is shown as a notification. Anything else is copied into an
 * Intent's extras and queued as a job. The timeline check and the notification share the
 * notificationBody field, so the check must run before showNotification.
 */
package com.zenrivio.messaging.google;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.bp.messaging.push.MsgPushUtils;
import com.zenrivio.securityadvisor.chat.notification.TimelineNotifier;
import com.zenrivio.wsstorage.SettingsStore;

import java.util.Map;
import java.util.Set;

public class GoogleFCMMessageReceiver extends FirebaseMessagingService {

    private static final String logTag = GoogleFCMMessageReceiver.class.getSimpleName();

    /**
     * Set as a side effect of isTimelineMessage whenever the payload carries a jsonData object,
     * even if its group does not match.
     */
    private String notificationBody;
    private PushPayloadParser payloadParser = new PushPayloadParser();

    private final String jsonDataKey = "jsonData";
    private final String groupKey = "group";
    private final String bodyKey = "body";

    private final String timelineMessagesKey = "timeline_messages";


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SettingsStore.getInstance(getApplicationContext()).setFcmToken(token);
        if (Logger.isLoggable(logTag, 4)) {
            Logger.debug(logTag, "Google FCM token received");
        }

        // The token is already saved above; the push helper is told only when an application
        // context is available.
        if (getApplicationContext() != null) {
            MsgPushUtils.onTokenRefresh(getApplicationContext(), token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.debug("GoogleFCMMessageReceiver", "" + message);

        Bundle bundle = convertMapToBundle(message.getData());

        // Checked first, so a message the push helper accepts never reaches the timeline check.
        if (MsgPushUtils.isMsgPush(getApplicationContext(), bundle)) {
            MsgPushUtils.handleMsgPush(getApplicationContext(), bundle);
        } else if (isTimelineMessage(toJson(message.getData()))) {
            if (Logger.isLoggable(logTag, 3)) {
                Logger.debug(logTag, "Push received from Dramelin SDK" + message.getData());
            }
            // The map, written as JSON, is what gets parsed. showNotification relies on
            // notificationBody having been set by the check above.
            Logger.debug(logTag, "Push from Dramelin SDK validated, show notification");
            TimelineNotifier soltoTimelineManager = new TimelineNotifier(getApplicationContext());
            soltoTimelineManager.showNotification(notificationBody);
        } else {
            Intent msgIntent = new Intent();
            msgIntent.putExtras(bundle);
            GoogleMessgeJobHandler.enqueueJob(getApplicationContext(), msgIntent);
        }

    }

    public Bundle convertMapToBundle(Map<String, String> messageData) {
        // A null map yields a null bundle rather than an empty one.
        if (messageData == null) return null;

        Bundle bundle = new Bundle();
        try {
            Set<Map.Entry<String, String>> entrySet = messageData.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            // An error part way through is logged, and the bundle filled so far is still returned.
            Logger.debug("convertMapToBundle", "Command from server: " + e);
        }

        return bundle;
    }


    private String toJson(Map<String, String> data) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            JsonElement value;
            try {
                // Values that are themselves JSON are nested as JSON, e.g. a value of 42 becomes
                // the number 42 rather than the string "42"; a value that fails to parse is kept
                // as a string primitive.
                value = JsonParser.parseString(entry.getValue());
            } catch (JsonParseException e) {
                value = new JsonPrimitive(entry.getValue());
            }
            json.add(entry.getKey(), value);
        }
        return json.toString();
    }

    private boolean isTimelineMessage(String messageBody) {
        JsonElement jsonObject = JsonParser.parseString(messageBody);
        JsonObject notificationPayload = payloadParser.getPayload(jsonObject);
        if (notificationPayload != null) {
            JsonObject jsonData = payloadParser.getJsonObject(notificationPayload, jsonDataKey);
            if (jsonData != null) {
                String group = jsonData.get(groupKey).getAsString();
                notificationBody = jsonData.get(bodyKey).getAsString();
                if (Logger.isLoggable(logTag, 3)) {
                    Logger.debug(logTag, "notificationPayload.group == " + group);
                }
                // True only when group is exactly timeline_messages; the comparison is
                // case-sensitive.
                return group.equals(timelineMessagesKey);
            }
        }
        return false;
    }


}
