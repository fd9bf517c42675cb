package com.ixsarix.subscription;

import android.content.Context;

import com.ixsarix.dataStorage.DataStorage;
import com.zenrivio.preferences.PreferenceReader;

/**
 * How this device is protected: registered by the user in the app (ws), or activated by
 * registration (by the carrier or the MLS key).
 */
public final class ProtectionState {

    private static final ProtectionState INSTANCE = new ProtectionState();

    private ProtectionState() {
    }

    public static ProtectionState getInstance() {
        return INSTANCE;
    }

    public boolean isWsRegistered(Context context) {
        return PreferenceReader.getBoolean(context, "user_registered");
    }

    public boolean isByRegistered(Context context) {
        return DataStorage.getInstance(context).isActivated();
    }
}
