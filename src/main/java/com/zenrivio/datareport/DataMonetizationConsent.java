package com.zenrivio.datareport;

import android.content.Context;

/**
 * The user's answer to the data monetization consent, as "datam.cfg" keeps it
 * ("monetization_acc_status": 1 once accepted).
 */
public final class DataMonetizationConsent {

    public static final int ACCEPTED = 1;

    private DataMonetizationConsent() {
    }

    public static boolean isAccepted(Context context) {
        return DataMonetizationSettings.readInt(context, "monetization_acc_status", 0) == ACCEPTED;
    }
}
