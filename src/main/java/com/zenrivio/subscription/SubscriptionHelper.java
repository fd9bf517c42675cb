package com.zenrivio.subscription;

import android.app.Activity;

import com.zenrivio.verizon.models.CheckEligibilityResponse;
import com.zenrivio.verizon.web.models.VerizonErrorCodes;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * What the catalog asks about the user's subscription: its type (the licence type in force) and
 * whether the eligibility answer found a service already active.
 */
public class SubscriptionHelper {
    private final Activity activity;

    public SubscriptionHelper(Activity activity) {
        this.activity = activity;
    }

    public int getUserType() {
        return ConfigManager.getInstance(activity).getLicenseTypeSafe();
    }

    public boolean isSubscriptionActive(CheckEligibilityResponse response) {
        return response != null && response.getResponseCode() == VerizonErrorCodes.ACTIVE_SERVICE_FOUND.getCode();
    }
}
