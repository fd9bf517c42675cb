/*
 * Creates a carrier subscription for a catalog item. It posts the stored phone number, together
 * with the item's content id, pppId and level, to the backend's subscription endpoint, then maps
 * the JSON answer into a CreateBasicSubscriptionResponse. getInstance builds a new object on each
 * call, and that object holds only the application context.
 */
package com.zenrivio.subscription;

import android.content.Context;

import com.zenrivio.verizon.models.CreateBasicSubscriptionResponse;
import com.zenrivio.verizon.models.Item;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.web.BackendConnection;

import org.json.JSONObject;

/**
 * Subscriptions with the carrier: creates the one a catalog item offers for the stored phone
 * number ("subscription" on the carrier backend). The licence itself is not changed here.
 */
public class LicenseManager {
    private final Context context;

    private LicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LicenseManager getInstance(Context context) {
        return new LicenseManager(context);
    }

    /**
     * Errors from the post or from building the JSON are thrown on to the caller.
     */
    public CreateBasicSubscriptionResponse createSubscription(Item item) throws Exception {
        String mdn = VerizonSettings.getInstance(context).getMdn();
        JSONObject answer = BackendConnection.post(context, "subscription", new JSONObject()
                .put("mdn", mdn)
                .put("contentId", item.getContentId())
                .put("pppId", item.getPppId())
                .put("type", item.getSubscriptionLevel()));
        // Missing fields fall back to code -1, a null description and an unsuccessful transaction.
        // The type and msisdn come from the request, not from the answer.
        CreateBasicSubscriptionResponse response = new CreateBasicSubscriptionResponse();
        response.setResponseCode(answer.optInt("code", -1));
        response.setResponseDescription(answer.optString("desc", null));
        response.setTransactionSuccessful(answer.optBoolean("success", false));
        response.setSubscriptionType(item.getSubscriptionLevel());
        response.setMsisdn(mdn);
        return response;
    }
}
