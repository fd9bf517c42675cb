/*
 * Collects what is needed to resolve a SmartLink URL: the URL, a user id, the referrer, the click
 * time, the tracking flag and the registration state. buildRequestJson adds these to BaseRequest's
 * JSON. The Intent constructor takes the URL from the intent's data. It picks the user id from
 * stored users, then the stored referrer user id, then a non-empty temporary SmartLink user id.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Represents a request to resolve a SmartLink Url
 */
class SmartLinkRequest extends BaseRequest {

    private static String LOG_TAG = "ENGAGE-SmartLinkRequest";

    private String smartLinkUrl;
    /**
     * Set when the object is created, so the click time sent is the construction time.
     */
    private Date clickDate = new Date();
    private String advertisingId;

    String userId;
    private String referrerUserId;
    String referrer;

    private SmartLinkRequest (Context context) {
        super(context);
    }

    SmartLinkRequest (Context context, String smartLinkUrl) {
        this(context);

        this.smartLinkUrl = smartLinkUrl;

        EnginePreferences prefs = EnginePreferences.getInstance(context);
        // This constructor uses getUserIds as stored, with no fallback.
        userId = prefs.getUserIds();
    }

    SmartLinkRequest (Context context, Intent originalIntent,
                      Uri referrer) {
        this(context);

        Uri uri = originalIntent.getData();
        if (uri != null) {
            smartLinkUrl = uri.toString();
        }
        this.referrer = referrer != null ? referrer.toString() : null;

        // Load the current user if there is one
        this.userId = EnginePreferences.getInstance(context).getUserIds();

        // If no users are registered, fall back to the referrer user id or the temporary
        // SmartLink user id
        if (!EnginePreferences.getInstance(context).hasUsers()){

            // The stored referrer user id wins over the temporary id. If neither is available,
            // userId keeps what getUserIds returned.
            if(EnginePreferences.getInstance(context).getReferrerUserId() != null){
                this.userId = EnginePreferences.getInstance(context).getReferrerUserId().toString();
            } else {
                if(!TextUtils.isEmpty(EnginePreferences.getInstance(context).getStringOrEmpty
                        ("temporarySmartLinkUserId"))) {
                    this.userId = EnginePreferences.getInstance(context).getStringOrEmpty
                            ("temporarySmartLinkUserId");
                }

            }
        }

        // A userId query parameter that differs from the chosen userId is kept as referrerUserId.
        // Example: a link carrying userId=a opened while the chosen userId is b gives
        // referrerUserId a.
        if (uri != null && !TextUtils.isEmpty(uri.getQueryParameter("userId")) &&
                !uri.getQueryParameter("userId").equals(userId)) {
            referrerUserId = uri.getQueryParameter("userId");
        }

        String.format(Locale.US, "UserId=%s", userId);
        Log.i(LOG_TAG, String.format(Locale.US, "Retrieving SmartLink URL=%s", smartLinkUrl));
    }

    /**
     * Adds the SmartLink fields to BaseRequest's JSON; context is used only to read preferences.
     */
    protected JSONObject buildRequestJson (Context context) {

        JSONObject json = super.toJson();

        try {
            json.put("smartLinkUrl", smartLinkUrl);
            json.put("userId", userId);
            json.put("referrer", referrer);
            json.put("clickDate", clickDate.getTime());
            json.put("trackUserData",
                     Engage.isUserTrackingEnabled());

            EnginePreferences prefs = EnginePreferences.getInstance(context);
            boolean hasAuthenticated = false;

            // registrationState is AUTHENTICATED if any stored user is authenticated, and
            // ANONYMOUS otherwise, including when there are no users.
            if (prefs.hasUsers() && prefs.getUsers() != null) {
                for (User user : prefs.getUsers()) {
                    if (user.getRegistrationState() == EngageUserState.AUTHENTICATED) {
                        hasAuthenticated = true;
                        break;
                    }
                }
            }

            json.put("registrationState",
                     (hasAuthenticated ? EngageUserState.AUTHENTICATED :
                      EngageUserState.ANONYMOUS).toString());

            if (!TextUtils.isEmpty(advertisingId)) {
                json.put("advertisingId", advertisingId);
            }

            // org.json's put with a null value removes the key, so a null referrerUserId is simply
            // left out; the same holds for referrer above.
            if(userId!=null && !userId.equals(referrerUserId))
            {
                json.put("referrerUserId", referrerUserId);
            }

        } catch (Exception ex) {
            // Any failure while filling is logged, and the partly filled JSON is still returned.
            Log.e(LOG_TAG, "Error populating JSON SmartLink Request", ex);
        }

        return json;
    }
}
