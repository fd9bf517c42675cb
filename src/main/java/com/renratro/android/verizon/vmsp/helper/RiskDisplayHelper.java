package com.renratro.android.verizon.vmsp.helper;

import android.content.Context;

import com.renratro.android.verizon.vms.R;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.cloudscan.mc20.BaseReputation;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;

/** What the privacy scan found, as the program shows it. */
public final class RiskDisplayHelper {
    private RiskDisplayHelper() {
    }

    /** The risky apps the user has not kept (0 while app privacy is off). */
    public static int getRiskAlerts(Context context) {
        return Math.max(AppPrivacyMgr.getInstance(context).getRiskyCount(), 0);
    }

    /** The risk icon of the app's rating: risky for medium and high, safe otherwise. */
    public static int getRiskIcon(PrivacyReputation reputation, Context context) {
        return rating(reputation) > BaseReputation.RATING_LOW ? R.drawable.ic_risk : R.drawable.ic_safe;
    }

    /** The name of the app's risk level; unknown when it has no rating. */
    public static String getRiskText(PrivacyReputation reputation, Context context) {
        switch (rating(reputation)) {
            case BaseReputation.RATING_HIGH:
                return context.getString(R.string.appreview_risk_high);
            case BaseReputation.RATING_MEDIUM:
                return context.getString(R.string.appreview_risk_medium);
            case BaseReputation.RATING_LOW:
            case BaseReputation.RATING_GOOD:
                return context.getString(R.string.appreview_risk_low);
            default:
                return context.getString(R.string.appreview_risk_unknown);
        }
    }

    /** Whether the user kept (trusted) the app. */
    public static boolean isTrustedByUser(String pkgName, Context context) {
        return AppPrivacyMgr.getInstance(context).isAppKept(pkgName);
    }

    private static int rating(PrivacyReputation reputation) {
        return reputation == null ? BaseReputation.RATING_UNKNOWN : reputation.rating;
    }
}
