package com.cybemex.engage;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmartLink data returned to {@link com.cybemex.engage.SmartLinkCallback}.
 */
public class SmartLink implements Serializable {
    private String id;
    private String clickId;
    private String transactionId;
    private String shortUrl;
    private String referrer;
    private String client;
    private String channel;
    private EngageSmartLinkAction action;
    private String deeplink;
    private EngageSmartLinkFallback fallback;
    private String fallbackUrl;
    private String storeUrl;
    private String minimumClientVersion;
    private String maximumClientVersion;
    private boolean promptToUpdate;
    private String updatePromptMessage;
    private String userId;
    private Date clickDate;
    private Date createdDate;
    private boolean deeplinkEnabled;
    private boolean appInstalled;
    private boolean expired;
    private transient JSONObject data;
    private transient JSONObject campaign;
    private transient JSONObject utm;

    /**
     * Changing this value stops earlier serialized SmartLinks from deserializing.
     */
    private static final long serialVersionUID = 4805844174235907214L;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(data != null ? data.toString() : null);
        out.writeObject(campaign != null ? campaign.toString() : null);
        out.writeObject(utm != null ? utm.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            data = parseObject((String) in.readObject());
            campaign = parseObject((String) in.readObject());
            utm = parseObject((String) in.readObject());
        } catch (OptionalDataException ex) {
            // Streams written by older versions do not hold these objects.
        }
    }

    private static JSONObject parseObject(String value) throws IOException {
        try {
            return value != null ? new JSONObject(value) : null;
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * deeplinkEnabled is always true here, and appInstalled is true only for INSTALL. storeUrl,
     * createdDate, expired, promptToUpdate and updatePromptMessage keep their null or false
     * defaults.
     */
    SmartLink(AppInstallRequest request) {
        id = request.smartLinkId;
        clickId = request.smartLinkClickId;
        transactionId = request.transactionId;
        shortUrl = request.smartLinkUrl;
        referrer = request.referrer;
        client = request.client;
        channel = request.channel;
        action = request.smartLinkAction;
        deeplink = request.deeplink;
        fallback = request.fallback;
        fallbackUrl = request.fallbackUrl;
        minimumClientVersion = request.minimumClientVersion;
        maximumClientVersion = request.maximumClientVersion;
        userId = request.userId;
        clickDate = request.clickDate;
        deeplinkEnabled = true;
        appInstalled = request.installType == EngageInstallType.INSTALL;
        data = request.data;
        campaign = request.campaign;
        utm = request.utm;
    }

    /**
     * Creates a SmartLink object from serialized json.
     */
    public static SmartLink fromJson(String smartLink) throws JSONException {
        // Throws only when the string is not valid JSON. A missing required key is logged inside
        // the constructor and gives a partly filled object.
        return new SmartLink(smartLink);
    }

    /**
     * The action associated with the SmartLink. A call-to-action for a deeplink.
     */
    @SuppressWarnings("UnusedDeclaration")
    public EngageSmartLinkAction getAction() {
        return action;
    }

    /**
     * Campaign information contained within the SmartLink.
     */
    @SuppressWarnings("UnusedDeclaration")
    public JSONObject getCampaign() {
        return campaign;
    }

    /**
     * Get the SmartLink channel
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getChannel() {
        return channel;
    }



    /**
     * The Date of the click that triggered the SmartLink. If no click date is known, it holds the time
     * at which the SmartLink object was created.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Date getClickDate() {
        return clickDate;
    }

    /**
     * The ID of the click event.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getClickId() {
        return clickId;
    }

    /**
     * The user agent or the app the user was using when receiving the SmartLink.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getClient() {
        return client;
    }

    /**
     * The date that the SmartLink record was created, or null if unknown.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * SmartLink metadata. Metadata is an arbitrary set of key-value pairs.
     */
    @SuppressWarnings("UnusedDeclaration")
    public JSONObject getData() {
        return data;
    }

    /**
     * The deeplink associated with the SmartLink.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getDeeplink() {
        return deeplink;
    }

    /**
     * If {@link #getAction()} equals {@link EngageSmartLinkAction#DEEPLINK}, this property identifies the fallback action of the deeplink.
     *
     * @return Fallback for deeplink action - should only be evaluated if the action is DEEPLINK.
     */
    @SuppressWarnings("UnusedDeclaration")
    public EngageSmartLinkFallback getFallback() {
        return fallback;
    }

    /**
     * If {@link #getFallback()} equals {@link EngageSmartLinkFallback#FALLBACK_URL}, this property provides the
     * fallback URL that the app should redirect to.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getFallbackUrl() {
        return fallbackUrl;
    }

    /**
     * The ID of the SmartLink record.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getId() {
        return id;
    }

    /**
     * If a SmartLink deeplink's action equals {@link EngageSmartLinkAction#DEEPLINK}, the client may specify a maximum
     * client version to restrict deeplink handling.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getMaximumClientVersion() {
        return maximumClientVersion;
    }

    /**
     * If a SmartLink deeplink's action equals {@link EngageSmartLinkAction#DEEPLINK}, the client may specify a minimum
     * client version to restrict deeplink handling.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getMinimumClientVersion() {
        return minimumClientVersion;
    }

    /**
     * The smart link referrer used to track campaign information.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getReferrer() {
        return referrer;
    }

    /**
     *  The short URL that can be used to redirect to the smart link.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getShortUrl() {
        return shortUrl;
    }

    /**
     * The store URL that the user is being redirected to.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getStoreUrl() {
        return storeUrl;
    }

    /**
     * The transaction ID of the smart link record.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * If a SmartLink deeplink's action equals {@link EngageSmartLinkAction#DEEPLINK} and points to a fallback
     * of type {@link EngageSmartLinkFallback#PROMPT_UPDATE}, the user can be prompted with a message to update the app.
     * This message will determine the prompt message.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getUpdatePromptMessage() {
        return updatePromptMessage;
    }

    /**
     * The ID of the user device (UUID) this SmartLink is associated with.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String getUserId() {
        return userId;
    }

    @SuppressWarnings("UnusedDeclaration")
    public JSONObject getUtm() {
        return utm;
    }

    /**
     * Indicates whether or not the app is installed on the user's device.
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isAppInstalled() {
        return appInstalled;
    }

    /**
     * Indicates whether or not the current smart link click is supported for deeplinking in the current context. If false,
     * the user should be redirected to the fallback URL.
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isDeeplinkEnabled() {
        return deeplinkEnabled;
    }

    /**
     * Indicates if the link has expired.
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isExpired() {
        return expired;
    }

    /**
     * Indicates if the user should be prompted to update the app.
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean isPromptToUpdate() {
        return promptToUpdate;
    }

    /**
     * Convert the SmartLink to JSON.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("clickId", clickId);
            json.put("client", client);
            json.put("transactionId", transactionId);
            json.put("shortUrl", shortUrl);
            json.put("referrer", referrer);
            json.put("channel", channel);
            // The action is written with toString() and read back through
            // EngageSmartLinkAction.parse.
            json.put("action", action != null ? action.toString() : null);
            json.put("deeplink", deeplink);
            json.put("fallback", fallback);
            json.put("fallbackUrl", fallbackUrl);
            json.put("storeUrl", storeUrl);
            json.put("minimumClientVersion", minimumClientVersion);
            json.put("maximumClientVersion", maximumClientVersion);
            json.put("updatePromptMessage", updatePromptMessage);
            json.put("userId", userId);
            // Dates are stored as epoch milliseconds. An unknown createdDate is written as 0,
            // which the JSON constructor reads back as null.
            json.put("clickDate", clickDate != null ? clickDate.getTime() : null);
            json.put("createdDate", createdDate != null ? createdDate.getTime() : 0L);
            json.put("appInstalled", appInstalled);
            json.put("deeplinkEnabled", deeplinkEnabled);
            json.put("appInstalled", appInstalled);
            json.put("expired", expired);
            json.put("promptToUpdate", promptToUpdate);
            json.put("data", data);
            json.put("campaign", campaign);
            json.put("utm", utm);
        } catch (Exception ex) {
            Log.e("ENGAGE-SmartLink", "Error converting SmartLink to JSON", ex);
        }

        return json;
    }

    /**
     * The referrer comes only from the JSON. If the key is absent, it stays null.
     */
    SmartLink(String smarlLink) throws JSONException {
        this(new JSONObject(smarlLink), null);
    }

    /**
     * transactionId, shortUrl, deeplink, fallback and fallbackUrl are required. Fields are read in
     * order, so one missing key leaves it and every later field at the Java default. For example,
     * a missing deeplink leaves deeplinkEnabled false and clickDate null.
     */
    SmartLink(JSONObject jsonObject, String referrer) {
        try {
            // optString returns "" rather than null for absent keys.
            id = jsonObject.optString("id");
            clickId = jsonObject.optString("clickId");
            client = jsonObject.optString("client");
            transactionId = jsonObject.getString("transactionId");
            shortUrl = jsonObject.getString("shortUrl");
            // A referrer in the JSON takes priority over the parameter.
            this.referrer = jsonObject.optString("referrer", referrer);
            channel = jsonObject.optString("channel");
            // A missing action means DEEPLINK.
            action = jsonObject.has("action")
                    ? EngageSmartLinkAction.parse(jsonObject.getString("action"))
                    : EngageSmartLinkAction.DEEPLINK;
            deeplink = jsonObject.getString("deeplink");
            fallback = EngageSmartLinkFallback.parse(jsonObject.getString("fallback"));
            fallbackUrl = jsonObject.getString("fallbackUrl");
            storeUrl = jsonObject.optString("storeUrl");
            minimumClientVersion = jsonObject.optString("minimumClientVersion");
            maximumClientVersion = jsonObject.optString("maximumClientVersion");
            updatePromptMessage = jsonObject.optString("updatePromptMessage");
            userId = jsonObject.optString("userId");
            // A missing clickDate falls back to the current time, as getClickDate documents.
            clickDate = new Date(jsonObject.optLong("clickDate", System.currentTimeMillis()));
            // Zero, negative or absent values give null. For example, the 0 that toJson writes for
            // a null date reads back as null.
            createdDate = jsonObject.optLong("createdDate", 0) > 0
                    ? new Date(jsonObject.getLong("createdDate"))
                    : null;
            appInstalled = jsonObject.optBoolean("appInstalled", false);
            // Only deeplinkEnabled defaults to true; the other flags default to false.
            deeplinkEnabled = jsonObject.optBoolean("deeplinkEnabled", true);
            expired = jsonObject.optBoolean("expired", false);
            promptToUpdate = jsonObject.optBoolean("promptToUpdate", false);
            // These are null when the key is absent or not an object.
            data = jsonObject.optJSONObject("data");
            campaign = jsonObject.optJSONObject("campaign");
            utm = jsonObject.optJSONObject("utm");
        } catch (JSONException jx) {
            Log.e("ENGAGE-SmartLink", "Error creating SmartLink from JSON", jx);
        }
    }
}
