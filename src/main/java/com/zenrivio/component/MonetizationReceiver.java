package com.zenrivio.component;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.adnotification.AdNotificationManager;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.PostponableReceiver;
import com.zenrivio.monetization.resources.R;
import com.zenrivio.notificationtray.NotificationCenter;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

public class MonetizationReceiver extends PostponableReceiver {

    private final String tag = MonetizationReceiver.class.getSimpleName();

    @Override
    protected void handleBroadcast(final Context context, final Intent intent) {

        if (Logger.isLoggable(tag, Log.DEBUG)) Logger.debug(tag, "MonetizationReceiver Called Tray Click");

        String action;
        // A null intent maps to an empty action, which matches neither branch. The constants sit
        // on the left of equals, so a null action also just falls through.
        if (intent == null) {
            action = "";
        } else {
            action = intent.getAction();
        }

        if (QuaveVexIntents.MONETIZATION_INITIALIZE.toString().equals(action)) {
            AdNotificationManager.showNotification(context);
        } else if (QuaveVexIntents.MONETIZATION_NOTIFICATION_RECEIVER.toString().equals(action)) {
            // -1 when the extra is missing, which selects neither branch but still refreshes the
            // notification.
            int param = intent.getIntExtra("MONETIZATION_RECEIVER_PARAM", -1);
            // 1 loads an ad, 2 cancels the ad notification
            if (param == 1) {
                loadAd(context);
            } else if (param == 2) {
                cancelNotification(context);
            }
            refreshNotification(context);
        }
    }

    private void loadAd(Context context) {
        if (Logger.isLoggable(tag, Log.DEBUG)) Logger.debug(tag, "loading ad");
    }

    /**
     * When NO_ADS_NOTIFICATION cannot be shown, the no-ad notification is cancelled and the stored
     * enabled flag is set to false.
     */
    private void refreshNotification(Context context) {
        if (MonetizationAdsConfig.NO_ADS_NOTIFICATION.isDisplayable(context)) {
            AdNotificationManager.showNotification(context);
        } else {
            int id = context.getResources().getInteger(R.integer.ntf_monitization_no_ad);
            NotificationCenter nc = NotificationCenter.getInstance(context);
            nc.cancel(id);
            DataStorage.getInstance(context).setMonetizationNotificationEnabled(false);
        }
    }

    private void cancelNotification(Context context) {
        if (Logger.isLoggable(tag, Log.DEBUG)) Logger.debug(tag, "Cancel Monetization Notification");
        // This is the ad notification id, which is distinct from the no-ad id that
        // refreshNotification cancels.
        int id = context.getResources().getInteger(R.integer.ntf_monitization_ad);
        NotificationCenter nc = NotificationCenter.getInstance(context);
        nc.cancel(id);
    }
}
