/*
 * Before the shared splash logic runs, asks the account server about an unprovisioned device. It
 * stores the plan details from the answer in the settings and then hands the decision to the base
 * class.
 */
package com.renratro.android.verizon.vmsp.task;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.ui.v1.task.splash.SplashCallback;
import com.renratro.android.common.ui.v1.task.splash.SplashResult;
import com.renratro.android.common.ui.v1.task.splash.SplashTaskBase;
import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.rest.RestClient;
import com.renratro.android.util.util.DeviceIdHelper;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launch check of a device not yet provisioned: asks the account server for the device's
 * enrollment and keeps its "tmp" product (feature code, enrollment status). An error the server
 * describes (a suspended account) ends in ERROR with its text; no answer ends in ERROR without.
 */
public class SplashTask extends SplashTaskBase
{
    public SplashTask(Context context, SplashCallback callback)
    {
        super(context, callback);
    }

    @Override
    protected SplashResult checkUser()
    {
        VerizonAppPrefs prefs = (VerizonAppPrefs) AppSettings.getInstance(context);
        // A provisioned device returns right away without contacting the server.
        if (prefs.isProvisioned())
        {
            return SplashResult.LOGGED_IN;
        }
        JSONObject answer;
        try
        {
            // The request body carries the device's MDN and its device ID.
            answer = RestClient.getInstance(context).post("/core/api/v1/enrollment", new JSONObject()
                    .put("mdn", prefs.getMdn())
                    .put("deviceId", new DeviceIdHelper(context).getDeviceId()));
        }
        catch (ApiException | JSONException e)
        {
            // A failed request or a failure building the body ends in an error with an empty
            // message.
            return error("");
        }
        String errorMessage = answer.optString("errorMessage", "");
        // An empty or missing errorMessage means success. Any text ends the check with that text.
        if (errorMessage.length() > 0)
        {
            return error(errorMessage);
        }
        String featureCode = null;
        String enrollmentStatus = null;
        JSONArray products = answer.optJSONArray("products");
        // The loop stops at the first product named "tmp", ignoring case. Missing entries,
        // non-object entries and a missing array are all skipped.
        for (int i = 0; products != null && i < products.length(); i++)
        {
            JSONObject product = products.optJSONObject(i);
            if (product != null && "tmp".equalsIgnoreCase(product.optString("name")))
            {
                // A missing feature code or enrollment status is stored as null, and a missing
                // price as an empty string.
                featureCode = product.optString("featureCode", null);
                enrollmentStatus = product.optString("enrollmentStatus", null);
                prefs.setPremiumPrice(product.optString("price", ""));
                break;
            }
        }
        // When no "tmp" product is found, the subscription is saved as null and null.
        prefs.setSubscription(featureCode, enrollmentStatus);
        prefs.setExistingUser(answer.optBoolean("existingUser", false));
        // The final result comes from the base class once the settings are updated.
        return super.checkUser();
    }
}
