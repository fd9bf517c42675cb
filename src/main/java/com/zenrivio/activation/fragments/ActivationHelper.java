/*
 * Copies the activated state from DataStorage into RegistrationStorage, in that direction only.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.registration.storage.RegistrationStorage;
import com.ixsarix.dataStorage.DataStorage;

/**
 * Keeps the registration's activation flag in step with the anti-theft data's.
 */
public class ActivationHelper {
    private static ActivationHelper sInstance;
    private final Context context;

    private ActivationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivationHelper getInstance(Context context) {
        // A new instance is made when the application context differs from the held one, so the
        // singleton always wraps the current application context.
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new ActivationHelper(context);
        }
        return sInstance;
    }

    public void refresh() {
        // Each call overwrites the registration flag, whatever it held before.
        RegistrationStorage.getInstance(context).setActivated(DataStorage.getInstance(context).isActivated());
    }
}
