/*
 * A subscription-info menu entry that reads its menu order from an integer resource and uses the
 * same value as its menu id.
 */
package com.zenrivio.fragments;

import android.content.Context;

import com.ixsarix.fragments.SubscriptionInfoMenuFragment;
import com.quavevex.suite.R;

public class VZWSubscriptionInfoMenuFragment extends SubscriptionInfoMenuFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        menuOrder = context.getResources().getInteger(R.integer.menu_subcription_info);
        menuId = menuOrder;
    }

}
