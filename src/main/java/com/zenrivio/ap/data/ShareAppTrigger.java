package com.zenrivio.ap.data;

import android.content.Context;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.AppTrustManager;

import java.util.ArrayList;

/**
 * Checks the apps the user chose to remove: those now gone from the device are forgotten and
 * leave the privacy lists (the managers' listeners hear of them as removed).
 */
public class ShareAppTrigger {
    private final Context mContext;

    public ShareAppTrigger(Context context) {
        mContext = context.getApplicationContext();
    }

    public void handleTrigger() {
        AppTrustManager trust = AppTrustManager.getInstance(mContext);
        ArrayList<String> gone = new ArrayList<String>();
        for (String pkg : trust.getUserClickedApps()) {
            if (AppIconLoader.shouldSkipUninstall(mContext, pkg)) {
                gone.add(pkg);
            }
        }
        if (!gone.isEmpty()) {
            trust.removeUserClickedApps(gone);
            AppPrivacyManager.getInstance(mContext).onAppsRemoved(gone);
        }
    }
}
