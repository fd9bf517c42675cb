package com.ixsarix.campaign;

import android.app.Activity;
import android.content.Intent;

import com.ixsarix.marketing.MarketingIntent;
import com.ixsarix.utils.ODTUtils;

/**
 * Takes the intent of a marketing campaign link: it starts the purchase the campaign offers.
 */
public final class CampaignHandler {

    private CampaignHandler() {
    }

    /** True when the intent was a campaign link and its purchase was started. */
    public static boolean handleIntent(Activity activity, Intent intent) {
        if (!MarketingIntent.isMarketingIntent(intent)) {
            return false;
        }
        if (ODTUtils.isODTEnabled(activity.getApplicationContext())) {
            ODTUtils.checkPaymentMode(activity, null, false);
        } else {
            ODTUtils.startODT(activity.getApplicationContext());
        }
        return true;
    }
}
