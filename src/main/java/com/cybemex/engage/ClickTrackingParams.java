/*
 * Builds the request body for a smart-link click. The constructor copies the link's identifiers,
 * campaign data and launch types and works out the destination. buildRequestJson then adds these
 * fields to the JSON produced by SmartLinkRequest.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class ClickTrackingParams extends SmartLinkRequest {
    private String smartLinkId
            , client
            , transactionId
            , destination
            , channel;
    private Constants.Engage.DeeplinkType subLaunchType;
    private Constants.Engage.UpdatePromptType launchType;
    private JSONObject campaign, utm, data;

    ClickTrackingParams(Context context, SmartLink smartLink, Constants.Engage.UpdatePromptType launchType, Constants.Engage.DeeplinkType subLaunchType) {
        super(context, smartLink.getShortUrl());

        this.launchType = launchType;
        this.subLaunchType = subLaunchType;

        this.smartLinkId = smartLink.getId();
        this.client = smartLink.getClient();
        this.transactionId = smartLink.getTransactionId();
        this.channel = smartLink.getChannel();
        this.campaign = smartLink.getCampaign();
        this.utm = smartLink.getUtm();
        this.data = smartLink.getData();

        // The userId inherited from the base request is replaced by the link's userId when it is
        // empty or equal to the string form of EngageUtil.emptyUuid.
        if (TextUtils.isEmpty(this.userId) || EngageUtil.emptyUuid().toString().equals(this.userId)) {
            this.userId = smartLink.getUserId();
        }

        // PROMPT_TO_UPDATE_ACCEPT sends the click to the link's store URL; every other launch type
        // uses its deeplink.
        if (launchType == Constants.Engage.UpdatePromptType.PROMPT_TO_UPDATE_ACCEPT) {
            this.destination = smartLink.getStoreUrl();
        } else {
            this.destination = smartLink.getDeeplink();
        }
    }

    @Override
    public final JSONObject buildRequestJson(Context context) {
        JSONObject json = super.buildRequestJson(context);

        try {
            json.put("smartLinkId", smartLinkId);
            json.put("client", client);
            json.put("transactionId", transactionId);
            json.put("destination", destination);
            json.put("channel", channel);
            // Both launch types must be non-null. toString on null throws NullPointerException,
            // which the JSONException catch does not handle.
            json.put("launchType", launchType.toString());
            json.put("subLaunchType", subLaunchType.toString());
            json.put("campaign", campaign);
            json.put("utm", utm);
            json.put("data", data);
        } catch (JSONException e) {
            // On a JSONException the JSON is returned holding only the fields added before the
            // failure.
            Log.e("ENGAGE-DeferredDLReques", "Error populating SmartLink Click request", e);
        }

        return json;
    }
}
