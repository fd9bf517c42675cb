package com.zenrivio.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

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
}
