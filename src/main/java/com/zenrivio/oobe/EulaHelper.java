package com.zenrivio.oobe;

import android.content.Context;

import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * The EULA acceptance that the start chain checks (RegistrationStorage), seen from the OOBE API.
 */
final class EulaHelper {

    private EulaHelper() {
    }

    static boolean isAccepted(Context context) {
        return RegistrationStorage.getInstance(context).isEulaAccepted();
    }

    static void accept(Context context) {
        RegistrationStorage.getInstance(context).setEulaAccepted(true);
    }
}
