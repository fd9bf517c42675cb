package com.zenrivio.oobe;

import android.content.Context;

import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;

import org.json.JSONObject;

/**
 * Asks the backend for this device's licence; the licence type changes only through the
 * licence manager when the backend grants one.
 */
public final class LicenseActivator {

    private static LicenseActivator sInstance;
    private final Context context;

    private LicenseActivator(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LicenseActivator getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new LicenseActivator(context);
        }
        return sInstance;
    }

    public ResultCode activate() {
        return BackendClient.post(context, "activate", new JSONObject());
    }
}
