package com.zenrivio.registration.update;

import android.content.Context;

import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * Brings the registration record up to date with the settings that a suppressed EULA leaves: the
 * EULA acceptance ("true"/"false") and the product's period in days.
 */
public final class RegistrationUpdater {

    private RegistrationUpdater() {
    }

    public static void updateRegistration(Context context, String eulaAccepted, int periodDays) {
        RegistrationStorage storage = RegistrationStorage.getInstance(context);
        storage.setEulaAccepted(Boolean.parseBoolean(eulaAccepted));
        storage.setSkuPeriodDays(periodDays);
    }
}
