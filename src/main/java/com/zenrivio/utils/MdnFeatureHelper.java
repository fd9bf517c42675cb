package com.zenrivio.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.verizon.settings.VerizonSettings;

/**
 * Safe Wi-Fi is given to a phone number: without a known number it must be collected first, and a
 * number's devices may all be in use (as the account sync last answered).
 */
public class MdnFeatureHelper {
    private final VerizonSettings mSettings;

    public MdnFeatureHelper(Context context) {
        mSettings = VerizonSettings.getInstance(context);
    }

    public boolean isMdnCollectionNeeded() {
        return TextUtils.isEmpty(mSettings.getMdn());
    }

    public boolean isVpnLimitReached() {
        return mSettings.isVpnLimitReached();
    }
}
