package com.zenrivio.oobe;

import android.content.Context;

import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.storage.OobeStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers an account for a background (OOBE) registration with the backend and keeps what was
 * registered; finishing activates the licence.
 */
public final class RegistrationManager {

    private static RegistrationManager sInstance;
    private final Context context;

    private RegistrationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RegistrationManager getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new RegistrationManager(context);
        }
        return sInstance;
    }

    public ResultCode registerAccount(RegistrationInfo info) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", info.getEmail()).put("password", info.getPassword())
                    .put("msisdn", info.getMsisdn()).put("pin", info.getPin())
                    .put("activationCode", info.getActivationCode()).put("serialKey", info.getSerialKey());
        } catch (JSONException e) {
            return ResultCode.ERROR_INVALID_DATA;
        }
        return BackendClient.post(context, "register", body);
    }

    /** Drops what an earlier registration kept. */
    public void prepare() {
        OobeStorage.getInstance(context).edit().remove("email").remove("msisdn").commit();
    }

    public void storeInfo(RegistrationInfo info) {
        OobeStorage.getInstance(context).edit()
                .putString("email", info.getEmail())
                .putString("msisdn", info.getMsisdn())
                .commit();
    }

    public ResultCode finish(RegistrationInfo info) {
        return LicenseActivator.getInstance(context).activate();
    }

    /** A background (silent) registration was asked for. */
    public boolean isAutoMode() {
        return OobeStorage.getInstance(context).isSilentRegistration();
    }

    /** An OOBE call waits for its result. */
    public boolean isPending() {
        return OOBEService.isCallInProgress();
    }

    /** The SIM's network is not one the product may register in. */
    public boolean isBlocked() {
        return !com.ixsarix.utils.CommonPhoneUtils.isValidRegion(context);
    }

    /** Registers, in the background, the account an OOBE call stored, then activates; the OOBE call gets the result. */
    public void startRegistration() {
        OobeStorage storage = OobeStorage.getInstance(context);
        final RegistrationInfo info = new RegistrationInfo(storage.getString("email", ""), null,
                storage.getString("msisdn", ""), null, null, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultCode result = registerAccount(info);
                if (result == ResultCode.SUCCESS) {
                    result = finish(info);
                }
                OOBEService.setResultQuietly(result);
            }
        }, "OobeRegistration").start();
    }
}
