package com.renratro.android.verizon.vmsp.helper;

import android.content.Context;

import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;

/** What the privacy scan found, as the program shows it. */
public final class RiskDisplayHelper {
    private RiskDisplayHelper() {
    }

    /** The risky apps the user has not kept (0 while app privacy is off). */
    public static int getRiskAlerts(Context context) {
        return Math.max(AppPrivacyMgr.getInstance(context).getRiskyCount(), 0);
    }
}
