package com.zenrivio.features.convert;

import android.content.Context;
import android.content.Intent;

import com.ixsarix.utils.CommonPhoneUtils;

/**
 * What a feature the licence offers but does not enable does when it is opened: the purchase
 * screen (a conversion). Of several, the one with the highest weight applies.
 */
public class ConvertAction {
    private final Context context;
    private final float weight;

    public ConvertAction(Context context, float weight) {
        this.context = context;
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    public Intent getIntent() {
        return CommonPhoneUtils.getPurchaseIntent(context);
    }
}
