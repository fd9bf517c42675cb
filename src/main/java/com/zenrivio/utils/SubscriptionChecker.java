package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.verizon.settings.VerizonSettings;

/**
 * Whether the phone number (MDN) still has to be collected for the subscription.
 */
public class SubscriptionChecker {
    private final Context context;

    public SubscriptionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The user has not skipped giving the number. */
    public boolean isMdnCollectionEnabled() {
        return !VerizonSettings.getInstance(context).isMdnCollectionSkipped();
    }

    public boolean isMdnCollected() {
        String mdn = VerizonSettings.getInstance(context).getMdn();
        return mdn != null && mdn.length() > 0;
    }
}
