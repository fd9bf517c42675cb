package com.ixsarix.marketing;

import android.content.Intent;
import android.net.Uri;

/**
 * A marketing link: a VIEW intent whose URI names a campaign.
 */
public final class MarketingIntent {

    private MarketingIntent() {
    }

    public static boolean isMarketingIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        Uri data = intent.getData();
        return data != null && data.isHierarchical() && data.getQueryParameter("campaign") != null;
    }
}
