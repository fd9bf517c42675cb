/*
 * Checks whether the device's phone type matches one TelephonyManager type, with an optional flip.
 * A missing telephony service counts as PHONE_TYPE_NONE.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The device's phone type is (or, with negate, is not) the given TelephonyManager type.
 */
public class CallRestriction implements FeatureRestriction {
    private final int phoneType;
    private final boolean negate;

    private CallRestriction(int phoneType, boolean negate) {
        this.phoneType = phoneType;
        this.negate = negate;
    }

    public static CallRestriction create(int phoneType, boolean negate) {
        return new CallRestriction(phoneType, negate);
    }

    @Override
    public boolean isSatisfied(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = null == tm ? TelephonyManager.PHONE_TYPE_NONE : tm.getPhoneType();
        // Comparing the match against negate flips it. For example, with GSM wanted and negate
        // true, a CDMA device gives false != true, so the restriction is satisfied.
        return (type == phoneType) != negate;
    }
}
