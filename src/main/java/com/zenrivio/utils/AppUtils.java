package com.zenrivio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.verizon.settings.VerizonSettings;

/**
 * App-wide helpers of the carrier flow: following a deep link that came with a message.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isDeepLinkEnabled(VerizonSettings settings) {
        return settings.isDeepLinkEnabled();
    }

    /**
     * Opens the deep link inside the app when deep links are on, else the web link, if any.
     */
    public static void launchDeepLink(Context context, String url, String deeplink, boolean deepLinkEnabled) {
        Intent intent = null;
        if (deepLinkEnabled && !TextUtils.isEmpty(deeplink)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setPackage(context.getPackageName());
        } else if (!TextUtils.isEmpty(url)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (intent != null) {
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                // nothing handles the link
            }
        }
    }

    /** The user's state as reports name it: activated or not yet. */
    public static String getUserState(VerizonSettings settings) {
        return settings.isActivated() ? "activated" : "not_activated";
    }

    /** Reports a smart link that opened the app, with its deep link and the user's state. */
    public static void reportSmartLink(Context context, String smartLinkUrl, String deeplink, String userState) {
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "smart_link");
            report.putField("Event.Label.1", smartLinkUrl);
            report.putField("Event.Label.2", deeplink);
            report.putField("userState", userState);
            session.send(report);
        }
    }

    /** Reports that the app was upgraded in place, with the user's state. */
    public static void onAppUpgraded(Context context) {
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "app_upgraded");
            report.putField("userState", getUserState(VerizonSettings.getInstance(context)));
            session.send(report);
        }
    }
}
