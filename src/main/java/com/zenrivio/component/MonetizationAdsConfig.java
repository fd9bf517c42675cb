package com.zenrivio.component;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.dataStorage.DataStorage;

/**
 * Each constant is a separate power-of-two bit in the stored flags. For example, flags 5 (1 | 4)
 * enable IN_FEED_NOTIFICATION and WIDGET_MALWARE_REMOVE.
 */
public enum MonetizationAdsConfig {
    IN_FEED_NOTIFICATION(1),
    WIDGET_TWO_CLICK(2),
    WIDGET_MALWARE_REMOVE(4),
    WIDGET_PRIVACY_APP_REMOVE(8),
    WIDGET_MEMORY_CLEANUP(16),
    WIDGET_BATTERY_EXTEND(32),
    NO_ADS_WIDGET(64),
    NO_ADS_WIDGET_AFTER_TASK(128),
    NO_ADS_NOTIFICATION(256),
    NO_ADS_MENU(512),
    HOME_SCREEN_ADS(1024),
    STORAGE_CLEANUP(2048),
    WIDGET_FB_BRAND_AD(4096),
    NO_WIDGET_FB_BRAND_AD(8192),
    NO_ADS_ONBOARDING_SCREEN(16384),
    HOME_SCREEN_ADS_2(32768),
    SCAN_SUMMARY_ADS(65536),
    SCAN_SUMMARY_ADS_2(131072),;
    private static final String TAG = "MonetizationAdsConfig";
    private long lEnumVal;


    MonetizationAdsConfig(long lEnumVal) {
        this.lEnumVal = lEnumVal;
    }

    /**
     * True only when every bit of this constant is set in flag. The int flag is widened to long,
     * so new constants must fit in an int to be reachable.
     */
    public boolean isEnabled(int flag) {
        return ((flag & lEnumVal) == lEnumVal);
    }

    public boolean isDisplayable(Context context) {
        // && short-circuits, so the stored flags are parsed only when the first two checks pass. A
        // non-numeric value throws NumberFormatException.
        boolean bDisplayable = AdHelper.isAdComponentEnabled(context) && AdHelper.isMonetizationConfigLoaded(context) && isEnabled(Integer.parseInt(DataStorage.getInstance(context).getMonetizationAdsFlags()));
        if (!bDisplayable && Logger.isLoggable(TAG, Log.DEBUG)) {
            StringBuilder message = new StringBuilder();
            message.append(name());
            message.append(" is not displayed due to:");
            // The checks repeat in the same order, so the first failing one is named.
            if (!AdHelper.isAdComponentEnabled(context)) {
                message.append("ad component disabled.");
            } else if (!AdHelper.isMonetizationConfigLoaded(context)) {
                message.append("monetization config not loaded.");
            } else if (!isEnabled(Integer.parseInt(DataStorage.getInstance(context).getMonetizationAdsFlags()))) {
                message.append("config flag not enabled.");
            }
            Logger.debug(TAG, message.toString());
        }
        return bDisplayable;
    }
}
