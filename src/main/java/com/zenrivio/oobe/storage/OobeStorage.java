package com.zenrivio.oobe.storage;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * "oobe.policy": how the out-of-box registration runs (silently or not) and the key that a
 * calling app must present.
 */
public class OobeStorage extends ContextPrefStorage {

    private static OobeStorage sInstance;
    private static Context sContext;

    public OobeStorage(Context context) {
        super(context, "oobe.policy");
    }

    public static synchronized OobeStorage getInstance(Context context) {
        if (sInstance == null || sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sInstance = new OobeStorage(sContext);
        }
        return sInstance;
    }

    public boolean isSilentRegistration() {
        return getBoolean("silent_registration", false);
    }

    public String getCallerKey() {
        return getString("caller_key", null);
    }
}
