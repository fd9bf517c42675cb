package com.zenrivio.ap.data;

import android.content.Context;

import com.zenrivio.ap.managers.AppPrivacyManager;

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
        AppPrivacyManager manager = AppPrivacyManager.getInstance(mContext);
        ArrayList<String> gone = new ArrayList<String>();
        for (String pkg : manager.getUserClickedApps()) {
            if (AppIconLoader.shouldSkipUninstall(mContext, pkg)) {
                gone.add(pkg);
            }
        }
        if (!gone.isEmpty()) {
            manager.removeUserClickedApps(gone);
            manager.onAppsRemoved(gone);
        }
    }
}
