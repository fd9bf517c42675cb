package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * What the phone offers for the number (MDN) collection: a telephony device can have its number
 * asked for; the number is known from the SIM or from an earlier collection.
 */
public class PhoneStateChecker {
    private final Context context;

    public PhoneStateChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isMdnCollectionSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean hasMdn() {
        return !TextUtils.isEmpty(MdnResolver.getMdn(context));
    }
}
