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

/**
 * Install or update report built on BaseRequest. It can be rebuilt from its own toJson output.
 */
final class AppInstallRequest extends BaseRequest {

    String channel;
    String client;
    JSONObject campaign;
    Date clickDate;
    JSONObject data;
    String deeplink;
    private String engageCookieId;
    EngageSmartLinkFallback fallback;
    String fallbackUrl;
    String googlePlayReferrer;
    EngageInstallType installType;
    Date installDate = new Date();
    String maximumClientVersion;
    String minimumClientVersion;
    boolean checkDeferredDeeplink;
    int retryCount;
    String referrer;
    private boolean referrerUserIdPersisted;
    EngageSmartLinkAction smartLinkAction;
    String smartLinkClickId;
    String smartLinkId;
    String smartLinkUrl;
    private String targetApplication;
    String transactionId;
    String userId;
    JSONObject utm;

    private AppInstallRequest(Context context) {
        super(context);
    }

    /**
     * Rebuilds a request from toJson output. These keys are read with get* and throw JSONException
     * when absent: retry, userId, referrer, transactionId, channel,
     * checkDeferredDeeplink, installType and installDate.
     */
    static AppInstallRequest fromJson(Context context, String str) throws JSONException {
        JSONObject jSONObject = new JSONObject(str);
        AppInstallRequest appInstallRequest = new AppInstallRequest(context);
        appInstallRequest.retryCount = jSONObject.getInt("retry");
        appInstallRequest.targetApplication = jSONObject.optString("targetApplication");
        appInstallRequest.userId = jSONObject.getString("userId");
        appInstallRequest.smartLinkId = jSONObject.optString("smartLinkId");
        appInstallRequest.smartLinkClickId = jSONObject.optString("smartLinkClickId");
        appInstallRequest.smartLinkUrl = jSONObject.optString("smartLinkUrl");
        appInstallRequest.referrer = jSONObject.getString("referrer");
        appInstallRequest.googlePlayReferrer = jSONObject.optString("googlePlayReferrer", null);
        appInstallRequest.client = jSONObject.optString("client");
        appInstallRequest.transactionId = jSONObject.getString("transactionId");
        appInstallRequest.channel = jSONObject.getString("channel");
        appInstallRequest.engageCookieId = jSONObject.optString("engageCookieId");
        appInstallRequest.checkDeferredDeeplink = jSONObject.getBoolean("checkDeferredDeeplink");
        appInstallRequest.referrerUserIdPersisted = jSONObject.optBoolean("referrerUserIdPersisted", false);
        appInstallRequest.installType = EngageInstallType.parse(jSONObject.getString("installType"));
        appInstallRequest.data = jSONObject.optJSONObject("data");
        appInstallRequest.campaign = jSONObject.optJSONObject("campaign");
        appInstallRequest.utm = jSONObject.optJSONObject("utm");
        appInstallRequest.installDate = new Date(jSONObject.getLong("installDate"));
        return appInstallRequest;
    }

    @Override
    public final JSONObject toJson() {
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
            // Reflects the tracking setting at serialization time. fromJson does not read this key
            // back.
            json.put("trackUserData", Engage.isUserTrackingEnabled());
            json.put("installType", this.installType.toString());
            json.put("campaign", this.campaign);
            json.put("utm", this.utm);
            json.put("data", this.data);
            // Stored as epoch milliseconds to match the getLong in fromJson.
            json.put("installDate", this.installDate.getTime());
        } catch (JSONException e) {
            Log.e("ENGAGE-AppInstallReques", "Error populating App Install Request", e);
        }
        return json;
    }

    /**
     * A retried request never checks for a deferred deeplink again. Returns this so the call can
     * be chained.
     */
    final AppInstallRequest incrementRetry() {
        this.checkDeferredDeeplink = false;
        this.retryCount++;
        return this;
    }

    /**
     * Builds a report from an already resolved smart link, or an organic report when smartLink is
     * null.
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
            // The first transaction id is reused across reports. A new one is taken from the link
            // and saved only when none is stored.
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
            // Without a link, the stored user ids are used instead of a link owner.
            this.userId = EnginePreferences.getInstance(context).getUserIds();
            this.channel = "Organic";
            this.referrer = "com.android.vending";
        }
    }

    /**
     * Builds an install report from the raw Play referrer. An empty referrer means Organic,
     * "source=SmartLink" fills the link fields, other referrers derive the channel from UTM
     * values, and parse errors give Organic or Unknown.
     */
    AppInstallRequest(Context context, String str) {
        this(context);
        // str must not be null, since new String throws NullPointerException. Pass an empty string
        // when there is no referrer.
        this.googlePlayReferrer = new String(str);
        this.installType = EngageInstallType.INSTALL;
        if (TextUtils.isEmpty(str)) {
            this.checkDeferredDeeplink = true;
            this.transactionId = UUID.randomUUID().toString();
            this.channel = "Organic";
            this.referrer = "com.android.vending";
        } else {
            this.channel = "SmartLink";
            this.checkDeferredDeeplink = false;
            try {
                // URI.create throws IllegalArgumentException for malformed input, which sends it
                // to the catch branch below.
                URI.create(str);
                Uri parse = Uri.parse(str);
                if (parse.getScheme() == null && parse.getHost() == null && parse.getQuery() == null) {
                    parse = Uri.parse(String.format("referrer://?%s", new Object[]{str}));
                }
                if ("SmartLink".equals(parse.getQueryParameter("source"))) {
                    Set<String> queryParameterNames = parse.getQueryParameterNames();
                    JSONObject jSONObject = new JSONObject();
                    // Every parameter is copied here. Each recognised key is removed below, and
                    // what remains becomes data.
                    for (String str5 : queryParameterNames) {
                        jSONObject.put(str5, parse.getQueryParameter(str5));
                    }
                    try {
                        String optString = jSONObject.optString("userId");
                        this.userId = optString;
                        this.referrerUserIdPersisted = true;
                    } catch (Exception ignored) {
                        Log.w("ENGAGE-AppInstallReques", "Error parsing referrer userId");
                    }
                    // Keeps everything before the first "?". A bare query string has none, so it
                    // is kept whole.
                    this.smartLinkUrl = str.split("\\?")[0];
                    jSONObject.remove("userId");
                    this.targetApplication = jSONObject.optString("e_t_a");
                    jSONObject.remove("e_t_a");
                    this.smartLinkId = jSONObject.optString("smartLinkId");
                    jSONObject.remove("smartLinkId");
                    this.smartLinkClickId = jSONObject.optString("smartLinkClickId");
                    jSONObject.remove("smartLinkClickId");
                    this.referrer = jSONObject.optString("referrer");
                    jSONObject.remove("referrer");
                    this.client = jSONObject.optString("client");
                    jSONObject.remove("client");
                    this.transactionId = jSONObject.optString("transactionId");
                    jSONObject.remove("transactionId");
                    this.channel = jSONObject.optString("channel");
                    jSONObject.remove("channel");
                    // A link without an "action" parameter defaults to DEEPLINK.
                    this.smartLinkAction = jSONObject.has("action") ? EngageSmartLinkAction.parse(jSONObject.optString("action")) : EngageSmartLinkAction.DEEPLINK;
                    jSONObject.remove("action");
                    this.deeplink = jSONObject.optString("deeplink");
                    jSONObject.remove("deeplink");
                    this.fallback = EngageSmartLinkFallback.parse(jSONObject.optString("fallback"));
                    jSONObject.remove("fallback");
                    this.fallbackUrl = jSONObject.optString("fallbackUrl");
                    jSONObject.remove("fallbackUrl");
                    this.minimumClientVersion = jSONObject.optString("minimumClientVersion");
                    jSONObject.remove("minimumClientVersion");
                    this.maximumClientVersion = jSONObject.optString("maximumClientVersion");
                    jSONObject.remove("maximumClientVersion");
                    this.engageCookieId = jSONObject.optString("engcid");
                    jSONObject.remove("engcid");
                    this.referrer = jSONObject.optString("referrer", this.referrer);
                    jSONObject.remove("referrer");
                    jSONObject.remove("source");
                    this.campaign = new JSONObject();
                    this.utm = new JSONObject();
                    // JSONObject.remove returns null for an absent key, and put with a null value
                    // stores nothing, so missing campaign and UTM parameters are simply left out.
                    this.campaign.put("id", jSONObject.remove("campaignId"));
                    this.campaign.put("trackingId", jSONObject.remove("campaignTrackingId"));
                    this.campaign.put("name", jSONObject.remove("campaignName"));
                    this.campaign.put("source", jSONObject.remove("campaignSource"));
                    this.campaign.put("group", jSONObject.remove("campaignGroup"));
                    this.campaign.put("expectedTransaction", jSONObject.remove("expectedTransaction"));
                    this.utm.put("utm_campaign", jSONObject.remove("utm_campaign"));
                    this.utm.put("utm_source", jSONObject.remove("utm_source"));
                    this.utm.put("utm_medium", jSONObject.remove("utm_medium"));
                    this.utm.put("utm_content", jSONObject.remove("utm_content"));
                    this.utm.put("utm_term", jSONObject.remove("utm_term"));
                    // data is set only when unrecognised parameters remain. Otherwise it stays
                    // null.
                    if (jSONObject.length() > 0) {
                        this.data = jSONObject;
                    }
                    try {
                        // data refers to this same object, so removing clickDate here also takes
                        // it out of data. Query values are strings, so a numeric string is parsed.
                        // A missing or non-numeric value falls back to the current time.
                        Object obj = jSONObject.get("clickDate");
                        jSONObject.remove("clickDate");
                        long currentTimeMillis = System.currentTimeMillis();
                        if (obj instanceof Long) {
                            currentTimeMillis = ((Long) obj).longValue();
                        } else if (obj instanceof String) {
                            currentTimeMillis = Long.parseLong(obj.toString());
                        }
                        this.clickDate = new Date(currentTimeMillis);
                    } catch (Exception ignored) {
                        this.clickDate = new Date();
                    }
                    // A smart link without a transactionId gets a random one.
                    if (TextUtils.isEmpty(this.transactionId)) {
                        this.transactionId = UUID.randomUUID().toString();
                    }
                } else {
                    Log.i("ENGAGE-AppInstallReques", "Unknown referrer passed to Google Play");
                    String.format(Locale.US, "Unknown referrer passed to Google Play Referrer=%s", new Object[]{str});
                    String queryParameter2 = parse.getQueryParameter("utm_medium");
                    String queryParameter = parse.getQueryParameter("utm_source");
                    this.utm = new JSONObject();
                    this.utm.put("utm_campaign", parse.getQueryParameter("utm_campaign"));
                    this.utm.put("utm_source", queryParameter);
                    this.utm.put("utm_medium", queryParameter2);
                    this.utm.put("utm_content", parse.getQueryParameter("utm_content"));
                    this.utm.put("utm_term", parse.getQueryParameter("utm_term"));
                    this.checkDeferredDeeplink = true;
                    this.transactionId = UUID.randomUUID().toString();
                    this.channel = queryParameter2;
                    this.userId = parse.getQueryParameter("userId");
                    // The Organic test wins over Preload. Organic means utm_medium is missing or
                    // "organic", or the referrer is exactly the Play default string. Preload means
                    // medium "preload" or source "play-auto-installs".
                    boolean z2 = TextUtils.isEmpty(str) || TextUtils.isEmpty(queryParameter2) || "Organic".equalsIgnoreCase(queryParameter2) || "utm_source=google-play&utm_medium=organic".equalsIgnoreCase(str);
                    boolean preload = "preload".equalsIgnoreCase(queryParameter2) || "play-auto-installs".equalsIgnoreCase(queryParameter);
                    if (z2) {
                        this.channel = "Organic";
                    } else if (preload) {
                        this.channel = "Preload";
                    }
                    this.referrer = str;
                }
            } catch (Exception e) {
                Log.e("ENGAGE-AppInstallReques", "Error parsing Google Play referrer", e);
                String.format(Locale.US, "Error parsing Google Play Referrer=%s", new Object[]{str});
                this.checkDeferredDeeplink = true;
                this.referrer = str;
                this.transactionId = UUID.randomUUID().toString();
                // Any case-insensitive occurrence of "organic" in the referrer counts as Organic.
                if (TextUtils.isEmpty(str) || str.toLowerCase().contains("Organic".toLowerCase())) {
                    this.channel = "Organic";
                } else {
                    this.channel = "Unknown";
                }
            }
        }
        // A Preload channel forces PRELOAD. Otherwise a debuggable build reports INITIAL_LAUNCH in
        // place of INSTALL.
        if ("Preload".equals(this.channel)) {
            this.installType = EngageInstallType.PRELOAD;
        } else if (EngageUtil.isDebuggable(context)) {
            this.installType = EngageInstallType.INITIAL_LAUNCH;
        }
        List users = EnginePreferences.getInstance(context).getUsers();
        // The first stored user always replaces any userId taken from the referrer.
        if (users != null && users.size() > 0) {
            this.userId = ((User) users.get(0)).getUserId().toString();
        }
        // Falls back to temporarySmartLinkUserId and then to a random UUID, so userId is never
        // empty after this.
        if (TextUtils.isEmpty(this.userId)) {
            SmartLinkImpl.waitForProcessing();
            String stringOrEmpty = EnginePreferences.getInstance(context).getStringOrEmpty("temporarySmartLinkUserId");
            if (TextUtils.isEmpty(stringOrEmpty)) {
                this.userId = UUID.randomUUID().toString();
            } else {
                this.userId = stringOrEmpty;
            }
        }
        // Always overwrites the stored first transaction id. The smart-link constructor writes it
        // only when empty.
        EnginePreferences.getInstance(context).putString2("firstInstallTransactionId", this.transactionId);
    }

    static {
        Uri.encode("http://");
        Uri.encode("http://");
    }
}
