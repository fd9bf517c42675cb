package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.SettingsStore;

/** Labels that analytics reports carry about the user. */
public final class ReportLabels {
    private ReportLabels() {
    }

    /** The user's tier: "premium_user" with a premium subscription, else "basic_user". */
    public static String getUserLabel(Context context) {
        return SettingsStore.getInstance(context).isPremiumUser() ? "premium_user" : "basic_user";
    }
}
