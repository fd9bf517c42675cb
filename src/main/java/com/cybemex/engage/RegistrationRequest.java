/*
 * Builds the JSON body for posting a registration. The constructor captures the permission flags,
 * local time, the stored user's retry count and a referrer id. toJson then adds these to the base
 * fields and reads the stored user again for the campaign. The referrer comes from the stored
 * referrerUserId or from a temporarySmartLinkUserId, which the constructor uses once and removes.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Model for posting registration to Engage API
 */
final class RegistrationRequest extends BaseRequest {
    static String TAG2 = "ENGAGE-RegRequest";
    static final Pattern USER_ID_PATTERN = Pattern.compile("userId", Pattern.CASE_INSENSITIVE);
    UUID userId;
    private UUID referrerUserId;
    String pushToken;
    EngageRegistrationEvent event;
    JSONObject tags;
    EngageUserState state;
    private Boolean locationEnabled;
    private Boolean biometricsEnabled;
    private Boolean smsEnabled;
    private Boolean backgroundRefreshEnabled;
    private String registrationDate;
    private int retry;

    /**
     * The stored user is read only for its retry count, which is 0 when no record exists.
     */
    private RegistrationRequest(Context context, UUID userId, String pushToken, EngageRegistrationEvent event, EngageUserState state) {
        super(context);
        // Cleared here; the package-private constructor sets it after delegating.
        externalUserId = null;
        User user = EnginePreferences.getInstance(context).getUser(userId);

        this.pushToken = pushToken;
        this.userId = userId;
        this.event = event;
        this.state = state;
        this.locationEnabled = EngageUtil.hasLocationPermission(context);
        this.biometricsEnabled = EngageUtil.hasBiometrics(context);
        this.smsEnabled = EngageUtil.hasSmsPermission(context);
        this.registrationDate = EngageUtil.getLocalTime();
        this.retry = user != null ? user.registrationRetry : 0;

        // Inject referrer userId in if exists (for SmartLink flow)
        UUID referrerUserId = EnginePreferences.getInstance(context).getReferrerUserId();

        // If we don't have permanent referrerUserId then check for a temporary one
        if (referrerUserId == null && !TextUtils.isEmpty(EnginePreferences.getInstance(context).getStringOrEmpty("temporarySmartLinkUserId"))) {
            // The temporary id is removed even if it fails to parse or is not attached, so it is
            // used at most once.
            String strRefUserId = EnginePreferences.getInstance(context).getStringOrEmpty("temporarySmartLinkUserId");

            try {
                referrerUserId = UUID.fromString(strRefUserId);
            } catch (Exception ex) {
                String.format(Locale.US, "Error parsing temporary SmartLink USerId=%s", strRefUserId);
                Log.w(TAG2, "Unable to parse temporary SmartLink userId");
            }

            // Remove the temporary reference now that we have used it
            EnginePreferences.getInstance(context).remove2("temporarySmartLinkUserId");
        }

        // Only attach the referrer to authenticated registrations of a user other than the referrer
        if (state == EngageUserState.AUTHENTICATED && referrerUserId != null && userId != null && !userId.equals(referrerUserId)) {
            this.referrerUserId = referrerUserId;
        }
    }

    /**
     * The context is used to read the stored user again for the campaign.
     */
    public final JSONObject toJson(Context context) {
        JSONObject regReq = super.toJson();

        try {
            regReq.put("pushToken", pushToken);
            regReq.put("userId", userId);
            regReq.put("event", event.toString());
            regReq.put("state", state.toString());
            regReq.put("registrationDate", registrationDate);
            regReq.put("retry", retry);

            // Populate our different flags for permissions
            regReq.put("locationEnabled", locationEnabled);
            regReq.put("biometricsEnabled", biometricsEnabled);
            regReq.put("smsEnabled", smsEnabled);
            // backgroundRefreshEnabled is not assigned in this class, so the key stays out while
            // it is null.
            regReq.put("backgroundRefreshEnabled", backgroundRefreshEnabled);

            User user = EnginePreferences.getInstance(context).getUser(userId);

            // The campaign is sent only with PUSH_DISABLED events, and only when a stored user has
            // one.
            if (EngageRegistrationEvent.PUSH_DISABLED.equals(event) && user != null && user.campaign != null) {
                regReq.put("campaign", user.campaign);
            }

            if (referrerUserId != null) {
                regReq.put("referrerUserId", referrerUserId);
            }

            // Fit in all tags
            if (tags != null && tags.length() > 0) {
                // An empty tags object is left out.
                regReq.put("tags", tags);
            }

            String.format("Registration request : %s", regReq);
        } catch (Exception ex) {
            Log.e(TAG2, "Error populating JSON registration Request", ex);
        }

        return regReq;
    }

    /**
     * Delegates first, then replaces the null externalUserId set by the private constructor.
     */
    RegistrationRequest(Context context, UUID userId, String pushToken, EngageRegistrationEvent event, EngageUserState state, String externalUserId) {
        this(context, userId, pushToken, event, state);
        this.externalUserId = externalUserId;
    }
}
