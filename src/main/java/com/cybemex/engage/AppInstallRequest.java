/*
 * Builds an app-install report from one of three sources: a SmartLink (or none), a Google Play
 * install referrer string, or the JSON written by toJson. The referrer constructor chooses a
 * channel (SmartLink, Organic, Preload, Unknown or the utm_medium value), unpacks SmartLink query
 * parameters into fields and into campaign, utm and data objects, then settles the user id. toJson
 * extends the BaseRequest JSON and fromJson reads it back, so the two key sets must change
 * together. EnginePreferences holds the shared state: the first-install transaction id, stored
 * users and a temporary smart link user id.
 */
package com.cybemex.engage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class AppInstallRequest extends BaseRequest {

    String channel;
    String client;
    JSONObject campaign;
    /**
     * clickDate, deeplink, fallback, fallbackUrl, the client version bounds and smartLinkAction
     * are set only by the referrer constructor and are not written by toJson.
     */
    Date clickDate;
    JSONObject data;
    String deeplink;
    /**
     * Filled from the "engcid" referrer parameter.
     */
    private String engageCookieId;
    EngageSmartLinkFallback fallback;
    String fallbackUrl;
    String googlePlayReferrer;
    EngageInstallType installType;
    /**
     * Defaults to construction time. fromJson replaces it with the stored epoch millis.
     */
    Date installDate = new Date();
    String maximumClientVersion;
    String minimumClientVersion;
    boolean checkDeferredDeeplink;
    /**
     * Serialized under the key "retry".
     */
    int retryCount;
    String referrer;
    /**
     * Becomes true only on the SmartLink referrer path.
     */
    private boolean referrerUserIdPersisted;
    EngageSmartLinkAction smartLinkAction;
    String smartLinkClickId;
    String smartLinkId;
    String smartLinkUrl;
    /**
     * Filled from the "e_t_a" referrer parameter.
     */
    private String targetApplication;
    String transactionId;
    String userId;
    JSONObject utm;

    /**
     * Used only by fromJson and, via this(context), by the public constructors.
     */
    private AppInstallRequest(Context context) {
        super(context);
    }

    /**
     * Rebuilds a request from toJson output. These keys are read with get* and throw JSONException
     * when absent: retry, userId, referrer, transactionId, channel,
     * checkDeferredDeeplink, installType and installDate.
     */
    static AppInstallRequest fromJson(Context context, String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        AppInstallRequest appInstallRequest = new AppInstallRequest(context);
        appInstallRequest.retryCount = json.getInt("retry");
        // toJson drops null fields, because JSONObject.put with a null value removes the key.
        // optString then returns "", so a null field comes back as an empty string.
        appInstallRequest.targetApplication = json.optString("targetApplication");
        appInstallRequest.userId = json.getString("userId");
        appInstallRequest.smartLinkId = json.optString("smartLinkId");
        appInstallRequest.smartLinkClickId = json.optString("smartLinkClickId");
        appInstallRequest.smartLinkUrl = json.optString("smartLinkUrl");
        appInstallRequest.referrer = json.getString("referrer");
        // The explicit null default keeps an absent Play referrer null instead of "".
        appInstallRequest.googlePlayReferrer = json.optString("googlePlayReferrer", null);
        appInstallRequest.client = json.optString("client");
        appInstallRequest.transactionId = json.getString("transactionId");
        appInstallRequest.channel = json.getString("channel");
        appInstallRequest.engageCookieId = json.optString("engageCookieId");
        appInstallRequest.checkDeferredDeeplink = json.getBoolean("checkDeferredDeeplink");
        appInstallRequest.referrerUserIdPersisted = json.optBoolean("referrerUserIdPersisted", false);
        // The install type round-trips through its toString form and EngageInstallType.parse.
        appInstallRequest.installType = EngageInstallType.parse(json.getString("installType"));
        appInstallRequest.data = json.optJSONObject("data");
        appInstallRequest.campaign = json.optJSONObject("campaign");
        appInstallRequest.utm = json.optJSONObject("utm");
        appInstallRequest.installDate = new Date(json.getLong("installDate"));
        return appInstallRequest;
    }

    @Override
    public final JSONObject toJson() {
        // The keys below are added to the JSON built by BaseRequest.
        JSONObject json = super.toJson();
        try {
            json.put("retry", this.retryCount);
            json.put("targetApplication", this.targetApplication);
            json.put("userId", this.userId);
            json.put("smartLinkId", this.smartLinkId);
            json.put("smartLinkClickId", this.smartLinkClickId);
            json.put("smartLinkUrl", this.smartLinkUrl);
            json.put("referrer", this.referrer);
            json.put("googlePlayReferrer", this.googlePlayReferrer);
            json.put("client", this.client);
            json.put("transactionId", this.transactionId);
            json.put("channel", this.channel);
            json.put("engageCookieId", this.engageCookieId);
            json.put("checkDeferredDeeplink", this.checkDeferredDeeplink);
            json.put("referrerUserIdPersisted", this.referrerUserIdPersisted);
            // This is read from Engage at serialization time rather than from a field, and
            // fromJson does not read it back.
            json.put("trackUserData", Engage.isUserTrackingEnabled());
            // installType must be set before this call. Each constructor sets it.
            json.put("installType", this.installType.toString());
            json.put("campaign", this.campaign);
            json.put("utm", this.utm);
            json.put("data", this.data);
            json.put("installDate", this.installDate.getTime());
        } catch (JSONException e) {
            Log.e("ENGAGE-AppInstallReques", "Error populating App Install Request", e);
        }
        return json;
    }

    /**
     * A retried request never repeats the deferred deep link check. The method returns this so
     * calls can be chained.
     */
    final AppInstallRequest incrementRetry() {
        this.checkDeferredDeeplink = false;
        this.retryCount++;
        return this;
    }

    /**
     * With a link, the channel is "PromptToUpdate" and the referrer is the short URL. Without one,
     * the channel is "Organic" and the referrer is the Play Store package. In both branches, an
     * existing stored first-install transaction id wins over a new one.
     */
    AppInstallRequest(Context context, EngageInstallType engageInstallType, SmartLink smartLink, boolean checkDeferredDeeplink) {
        this(context);
        this.installType = engageInstallType;
        this.checkDeferredDeeplink = checkDeferredDeeplink;
        if (smartLink != null) {
            this.userId = smartLink.getUserId();
            this.smartLinkId = smartLink.getId();
            this.smartLinkClickId = smartLink.getClickId();
            this.smartLinkUrl = smartLink.getShortUrl();
            this.client = smartLink.getClient();
            this.channel = "PromptToUpdate";
            this.referrer = smartLink.getShortUrl();
            this.transactionId = EnginePreferences.getInstance(context).getString2("firstInstallTransactionId");
            if (TextUtils.isEmpty(this.transactionId)) {
                this.transactionId = smartLink.getTransactionId();
                EnginePreferences.getInstance(context).putString2("firstInstallTransactionId", this.transactionId);
            }
            this.campaign = smartLink.getCampaign();
            this.data = smartLink.getData();
        } else {
            this.transactionId = EnginePreferences.getInstance(context).getString2("firstInstallTransactionId");
            if (TextUtils.isEmpty(this.transactionId)) {
                this.transactionId = UUID.randomUUID().toString();
                EnginePreferences.getInstance(context).putString2("firstInstallTransactionId", this.transactionId);
            }
            // With no link, the user id comes from the ids saved in preferences.
            this.userId = EnginePreferences.getInstance(context).getUserIds();
            this.channel = "Organic";
            this.referrer = "com.android.vending";
        }
    }

    AppInstallRequest(Context context, String playReferrer) {
        this(context);
        // playReferrer must not be null, since new String throws NullPointerException. Pass an
        // empty string when there is no referrer.
        this.googlePlayReferrer = new String(playReferrer);
        this.installType = EngageInstallType.INSTALL;
        // An empty referrer is treated as organic and asks for a deferred deep link check.
        if (TextUtils.isEmpty(playReferrer)) {
            this.checkDeferredDeeplink = true;
            this.transactionId = UUID.randomUUID().toString();
            this.channel = "Organic";
            this.referrer = "com.android.vending";
        } else {
            this.channel = "SmartLink";
            this.checkDeferredDeeplink = false;
            try {
                // URI.create throws on a malformed string, which jumps to the catch below before
                // any parameter is read.
                URI.create(playReferrer);
                Uri uri = Uri.parse(playReferrer);
                if (uri.getScheme() == null && uri.getHost() == null && uri.getQuery() == null) {
                    uri = Uri.parse(String.format("referrer://?%s", new Object[]{playReferrer}));
                }
                // Only a "source" parameter equal to "SmartLink" selects this branch.
                if ("SmartLink".equals(uri.getQueryParameter("source"))) {
                    Set<String> queryParameterNames = uri.getQueryParameterNames();
                    JSONObject params = new JSONObject();
                    for (String name : queryParameterNames) {
                        // For a name that repeats, Uri.getQueryParameter returns the first value.
                        params.put(name, uri.getQueryParameter(name));
                    }
                    try {
                        this.userId = params.optString("userId");
                        // This is set even when the referrer has no userId, because optString then
                        // yields "".
                        this.referrerUserIdPersisted = true;
                    } catch (Exception ignored) {
                        Log.w("ENGAGE-AppInstallReques", "Error parsing referrer userId");
                    }
                    // The URL is the text before the first '?'. For a bare query string with no
                    // '?', it is the whole referrer.
                    this.smartLinkUrl = playReferrer.split("\\?")[0];
                    // Each recognised parameter is copied into a field and removed, so only
                    // unrecognised ones are left to become data. A missing parameter becomes "".
                    params.remove("userId");
                    this.targetApplication = params.optString("e_t_a");
                    params.remove("e_t_a");
                    this.smartLinkId = params.optString("smartLinkId");
                    params.remove("smartLinkId");
                    this.smartLinkClickId = params.optString("smartLinkClickId");
                    params.remove("smartLinkClickId");
                    this.referrer = params.optString("referrer");
                    params.remove("referrer");
                    this.client = params.optString("client");
                    params.remove("client");
                    this.transactionId = params.optString("transactionId");
                    params.remove("transactionId");
                    this.channel = params.optString("channel");
                    params.remove("channel");
                    // DEEPLINK is the default only when the "action" parameter is absent.
                    this.smartLinkAction = params.has("action") ? EngageSmartLinkAction.parse(params.optString("action")) : EngageSmartLinkAction.DEEPLINK;
                    params.remove("action");
                    this.deeplink = params.optString("deeplink");
                    params.remove("deeplink");
                    this.fallback = EngageSmartLinkFallback.parse(params.optString("fallback"));
                    params.remove("fallback");
                    this.fallbackUrl = params.optString("fallbackUrl");
                    params.remove("fallbackUrl");
                    this.minimumClientVersion = params.optString("minimumClientVersion");
                    params.remove("minimumClientVersion");
                    this.maximumClientVersion = params.optString("maximumClientVersion");
                    params.remove("maximumClientVersion");
                    this.engageCookieId = params.optString("engcid");
                    params.remove("engcid");
                    this.referrer = params.optString("referrer", this.referrer);
                    params.remove("referrer");
                    params.remove("source");
                    this.campaign = new JSONObject();
                    this.utm = new JSONObject();
                    // remove returns null for an absent key, and put with null stores nothing. So
                    // campaign and utm hold only the keys the referrer carried.
                    this.campaign.put("id", params.remove("campaignId"));
                    this.campaign.put("trackingId", params.remove("campaignTrackingId"));
                    this.campaign.put("name", params.remove("campaignName"));
                    this.campaign.put("source", params.remove("campaignSource"));
                    this.campaign.put("group", params.remove("campaignGroup"));
                    this.campaign.put("expectedTransaction", params.remove("expectedTransaction"));
                    this.utm.put("utm_campaign", params.remove("utm_campaign"));
                    this.utm.put("utm_source", params.remove("utm_source"));
                    this.utm.put("utm_medium", params.remove("utm_medium"));
                    this.utm.put("utm_content", params.remove("utm_content"));
                    this.utm.put("utm_term", params.remove("utm_term"));
                    if (params.length() > 0) {
                        // data is the same object as params, so removing clickDate below also
                        // removes it from data.
                        this.data = params;
                    }
                    try {
                        // get throws when clickDate is missing, and a value that will not parse
                        // also ends in the catch. Both fall back to now. Uri values are strings,
                        // so "clickDate=12345" gives Date(12345).
                        Object clickDateValue = params.get("clickDate");
                        params.remove("clickDate");
                        long clickMillis = System.currentTimeMillis();
                        if (clickDateValue instanceof Long) {
                            clickMillis = ((Long) clickDateValue).longValue();
                        } else if (clickDateValue instanceof String) {
                            clickMillis = Long.parseLong(clickDateValue.toString());
                        }
                        this.clickDate = new Date(clickMillis);
                    } catch (Exception ignored) {
                        this.clickDate = new Date();
                    }
                    // A transaction id is generated when the link carried none.
                    if (TextUtils.isEmpty(this.transactionId)) {
                        this.transactionId = UUID.randomUUID().toString();
                    }
                } else {
                    Log.i("ENGAGE-AppInstallReques", "Unknown referrer passed to Google Play");
                    String.format(Locale.US, "Unknown referrer passed to Google Play Referrer=%s", new Object[]{playReferrer});
                    String utmMedium = uri.getQueryParameter("utm_medium");
                    String utmSource = uri.getQueryParameter("utm_source");
                    this.utm = new JSONObject();
                    this.utm.put("utm_campaign", uri.getQueryParameter("utm_campaign"));
                    this.utm.put("utm_source", utmSource);
                    this.utm.put("utm_medium", utmMedium);
                    this.utm.put("utm_content", uri.getQueryParameter("utm_content"));
                    this.utm.put("utm_term", uri.getQueryParameter("utm_term"));
                    this.checkDeferredDeeplink = true;
                    this.transactionId = UUID.randomUUID().toString();
                    this.channel = utmMedium;
                    this.userId = uri.getQueryParameter("userId");
                    // Organic is checked first, so it wins over preload. For example,
                    // "utm_source=play-auto-installs" with no utm_medium is Organic, because the
                    // medium is empty. Any other medium stays as the channel.
                    boolean organic = TextUtils.isEmpty(playReferrer) || TextUtils.isEmpty(utmMedium) || "Organic".equalsIgnoreCase(utmMedium) || "utm_source=google-play&utm_medium=organic".equalsIgnoreCase(playReferrer);
                    boolean preload = "preload".equalsIgnoreCase(utmMedium) || "play-auto-installs".equalsIgnoreCase(utmSource);
                    if (organic) {
                        this.channel = "Organic";
                    } else if (preload) {
                        this.channel = "Preload";
                    }
                    this.referrer = playReferrer;
                }
            } catch (Exception e) {
                Log.e("ENGAGE-AppInstallReques", "Error parsing Google Play referrer", e);
                String.format(Locale.US, "Error parsing Google Play Referrer=%s", new Object[]{playReferrer});
                this.checkDeferredDeeplink = true;
                this.referrer = playReferrer;
                this.transactionId = UUID.randomUUID().toString();
                if (TextUtils.isEmpty(playReferrer) || playReferrer.toLowerCase().contains("Organic".toLowerCase())) {
                    this.channel = "Organic";
                } else {
                    this.channel = "Unknown";
                }
            }
        }
        // A Preload channel gives PRELOAD. Otherwise a debuggable build gives INITIAL_LAUNCH, and
        // the install type stays INSTALL in all other cases.
        if ("Preload".equals(this.channel)) {
            this.installType = EngageInstallType.PRELOAD;
        } else if (EngageUtil.isDebuggable(context)) {
            this.installType = EngageInstallType.INITIAL_LAUNCH;
        }
        // The first stored user overrides any user id taken from the referrer.
        List users = EnginePreferences.getInstance(context).getUsers();
        if (users != null && users.size() > 0) {
            this.userId = ((User) users.get(0)).getUserId().toString();
        }
        if (TextUtils.isEmpty(this.userId)) {
            // This is called before the temporary smart link user id is read. If no temporary id
            // is stored, a random UUID is used.
            SmartLinkImpl.waitForProcessing();
            String temporaryUserId = EnginePreferences.getInstance(context).getStringOrEmpty("temporarySmartLinkUserId");
            if (TextUtils.isEmpty(temporaryUserId)) {
                this.userId = UUID.randomUUID().toString();
            } else {
                this.userId = temporaryUserId;
            }
        }
        // This overwrites the stored transaction id unconditionally, unlike the SmartLink
        // constructor, which writes it only when none is stored.
        EnginePreferences.getInstance(context).putString2("firstInstallTransactionId", this.transactionId);
    }

    static {
        Uri.encode("http://");
        Uri.encode("http://");
    }
}
