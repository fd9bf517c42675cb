/*
 * Models a delivery receipt: the record of an action on a notification that is posted to the
 * delivery endpoint and kept in a retry queue when sending fails. Live receipts come from a
 * payload, a notification action or an active notification record, and all of these routes funnel
 * into one main constructor. Queued receipts are rebuilt from stored JSON by fromJson, which reads
 * the same keys that toJson writes on top of the BaseRequest JSON. getKey derives the queue key
 * from the action and the transaction id.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cybemex.engage.ActiveNotificationManager.NotificationRecord;
import com.cybemex.engage.BasePayload2.CampaignParams;
import com.cybemex.engage.BasePayload2.UtmParams;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class DeliveryReceipt extends BaseRequest {

    private UUID userId;
    private String client;
    private String action;
    private boolean taggedUser;
    private String type;
    private CampaignParams campaign;
    private UtmParams utm;
    private JSONObject button;
    private JSONObject data;
    private String messageId;
    private String registrationState;
    private Date sentDate;
    private String transactionId;

    /**
     * These fields are package-visible because the retry path changes them: the listeners
     * increment retry, and retryQueued resets receivedDate before resending.
     */
    String subType;
    String receivedDate;
    int retry;

    /**
     * Every constructor runs through here, so the externalUserId inherited from BaseRequest is
     * null on every receipt.
     */
    private DeliveryReceipt(Context context) {
        super(context);
        externalUserId = null;
    }

    /**
     * Rebuilds a receipt from its stored JSON. Missing strings become "", taggedUser becomes false
     * and retry becomes 0. A userId that is not a valid UUID makes UUID.fromString throw out of
     * this method, while an unreadable sentDate is only logged and left null.
     */
    static DeliveryReceipt fromJson(Context context, JSONObject json) throws JSONException {

        DeliveryReceipt result = new DeliveryReceipt(context);

        result.client = json.optString("client");
        result.action = json.optString("action");
        result.receivedDate = json.optString("receivedDate");
        result.type = json.optString("type");
        result.subType = json.optString("subType");
        result.messageId = json.optString("messageId");
        result.transactionId = json.optString("transactionId");
        result.registrationState = json.optString("registrationState");
        result.userId = json.has("userId") ? UUID.fromString(json.getString("userId")) : null;

        result.taggedUser = json.optBoolean("taggedUser");
        result.retry = json.optInt("retry", 0);

        result.campaign = CampaignParams.fromJson(json.optJSONObject("campaign"));
        result.utm = UtmParams.fromJson(json.optJSONObject("utm"));

        result.button = json.optJSONObject("button");
        result.data = json.optJSONObject("data");

        if (json.has("sentDate")) {
            try {
                result.sentDate = EngageUtil.parseDate(Constants.Engage.dateFormat, json.getString("sentDate"));
            } catch (Exception e) {
                Log.e("ENGAGE-NotifEvent", String.format(
                        Locale.US,
                        "Error in parsing sent date : %s", json.getString("sentDate")), e);
            }
        }
        return result;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject result = super.toJson();

        try {
            result.put("client", client);
            result.put("action", action);
            result.put("receivedDate", receivedDate);
            result.put("type", type);
            result.put("subType", subType);
            result.put("messageId", messageId);
            result.put("transactionId", transactionId);
            result.put("registrationState", registrationState);
            result.put("userId", userId);

            result.put("taggedUser", taggedUser);
            result.put("retry", retry);

            // Optional parts are written only when present, so a receipt without campaign, utm,
            // button, data or sentDate omits those keys.
            if (campaign != null) {
                result.put("campaign", campaign.toJson());
            }
            if (utm != null) {
                result.put("utm", utm.toJson());
            }
            if (button != null) {
                result.put("button", button);
            }
            if (data != null) {
                result.put("data", data);
            }
            if (sentDate != null) {
                result.put("sentDate",
                        EngageUtil.formatDate(Constants.Engage.dateFormat, sentDate));
            }

        } catch (Exception e) {
            Log.e("ENGAGE-NotifEvent", "Error populating Delivery Receipt JSON", e);
        }
        return result;
    }

    // Key used to identify the receipt in the retry queue
    final String getKey() {
        // With action "opened" and transaction id "t1" the key is "opened-t1", so two receipts
        // with the same action and transaction share one queue slot.
        return String.format("%s-%s", action, transactionId);
    }

    /**
     * Main constructor that the other live constructors delegate to. The action is stripped of
     * emoji before it becomes part of the key, receivedDate is set to the current local time and
     * retry starts at 0.
     */
    DeliveryReceipt(
            Context context,
            String transactionId,
            String action,
            UUID userId,
            String client,
            boolean taggedUser,
            String type,
            JSONObject campaign,
            JSONObject utm,
            Date sentDate,
            JSONObject data) {

        this(context);
        this.client = client;
        this.action = EngageUtil.stripEmoji(action);
        this.receivedDate = EngageUtil.getLocalTime();
        this.type = type;
        this.userId = userId;
        this.taggedUser = taggedUser;
        this.retry = 0;
        this.sentDate = sentDate;

        // A receipt without a transaction id gets a generated one, which then forms part of the
        // key from getKey.
        this.transactionId = TextUtils.isEmpty(transactionId)
                ? EngageUtil.randomUuid()
                : transactionId;
        // registrationState stays null when no stored user matches userId.
        final User user = EnginePreferences.getInstance(context).getUser(userId);
        if (user != null) {
            this.registrationState = user.getRegistrationState().toString();
        }
        // Null data, campaign or utm leave those fields null, and toJson then omits them.
        if (data != null) {
            this.data = data;
        }
        if (campaign != null) {
            this.campaign = CampaignParams.fromJson(campaign);
        }
        if (utm != null) {
            this.utm = UtmParams.fromJson(utm);
        }
    }

    /**
     * Builds a receipt for a tapped notification action. The action's sticky flag is passed as
     * taggedUser, and its user id must be a valid UUID string or UUID.fromString throws.
     */
    DeliveryReceipt(
            Context context,
            String action,
            EngageNotificationAction engageNotificationAction,
            JSONObject data) {

        this(context,
                engageNotificationAction.getTransactionId(),
                action,
                UUID.fromString(engageNotificationAction.getUserId()),
                engageNotificationAction.getClient(),
                engageNotificationAction.sticky,
                engageNotificationAction.getType(),
                engageNotificationAction.getCampaign(),
                engageNotificationAction.getUtm(),
                engageNotificationAction.getSentDate(),
                data);
        // The button JSON carries an emoji-free label and the action type, and adds deeplink,
        // launchUrl and data only when they are present. If building it throws, the error is
        // logged and both button and messageId stay null.
        try {
            JSONObject button = new JSONObject();

            button.put("label", EngageUtil.stripEmoji(engageNotificationAction.getButtonLabel()));
            button.put("action", engageNotificationAction.getActionType().toString());

            if (!TextUtils.isEmpty(engageNotificationAction.getDeeplink())) {
                button.put("deeplink", engageNotificationAction.getDeeplink());
            }
            if (!TextUtils.isEmpty(engageNotificationAction.getLaunchUrl())) {
                button.put("launchUrl", engageNotificationAction.getLaunchUrl());
            }
            if (engageNotificationAction.getActionData() != null) {
                button.put("data", engageNotificationAction.getActionData());
            }
            this.button = button;
            this.messageId = engageNotificationAction.getMessageId();
        } catch (Exception e) {
            Log.e("ENGAGE-NotifEvent", "Error parsing button for DR");
        }
    }

    /**
     * Same as the payload constructor below, with no extra data.
     */
    DeliveryReceipt(Context context, String action, BasePayload2 basePayload) {
        this(context, action, basePayload, null);
    }

    /**
     * Builds a receipt from an active notification record with no data attached; the record's
     * campaign and utm are serialized directly, so both must be set.
     */
    DeliveryReceipt(Context context, String action, NotificationRecord notificationRecord) {

        this(context,
                notificationRecord.transactionId,
                action,
                notificationRecord.userId,
                notificationRecord.client,
                notificationRecord.taggedUser,
                notificationRecord.type,
                notificationRecord.campaign.toJson(),
                notificationRecord.utm.toJson(),
                notificationRecord.sentDate,
                null);

        this.messageId = notificationRecord.messageId;
    }

    /**
     * A null campaign or utm on the payload is passed as null and leaves that field unset, and
     * payload.type must be set because it is converted with toString.
     */
    DeliveryReceipt(Context context, String action, BasePayload2 payload, JSONObject data) {
        this(context,
                payload.transactionId,
                action,
                payload.userId,
                payload.client,
                payload.taggedUser,
                payload.type.toString(),
                payload.campaign != null ? payload.campaign.toJson() : null,
                payload.utm != null ? payload.utm.toJson() : null,
                payload.getSentDate(),
                data
        );
        this.messageId = payload.messageId;
    }
}
