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
        ResultCode result = BackendClient.post(context, "register", body);
        if (result == ResultCode.SUCCESS || result == ResultCode.ALREADY_REGISTERED) {
            // The mark of a registered user that the screens and components read.
            android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("user_registered", true).commit();
        }
        return result;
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

    private volatile com.zenrivio.verizonoobe.RegistrationListener listener;
    private volatile boolean inProgress;

    public void setRegistrationListener(com.zenrivio.verizonoobe.RegistrationListener listener) {
        this.listener = listener;
    }

    /** A silent registration (startRegistration with a request) runs. */
    public boolean isRegistrationInProgress() {
        return inProgress;
    }

    /**
     * Runs one silent registration at a time, on the caller's thread: the OOBE is marked started
     * and pending, the request registers, the result goes to the OOBE state, then to the listener.
     */
    public void startRegistration(com.zenrivio.fragment.toolkit.TaskFragment task, RegistrationInfo info,
            io.reactivex.functions.BiFunction<ResultCode, com.zenrivio.verizonoobe.OobeManager, Void> resultFunction,
            com.zenrivio.verizonoobe.RegistrationRequest request) {
        synchronized (this) {
            if (inProgress) {
                return;
            }
            inProgress = true;
        }
        ResultCode result = ResultCode.UNKNOWN;
        try {
            com.zenrivio.verizon.settings.VerizonSettings.getInstance(context).setOobeStarted(true);
            com.zenrivio.verizonoobe.OobeManager.getInstance(context).setPendingState();
            com.zenrivio.verizonoobe.RegistrationListener started = listener;
            if (started != null) {
                started.onOobeRegistrationStarted();
            }
            result = request.register(info);
            resultFunction.apply(result, com.zenrivio.verizonoobe.OobeManager.getInstance(context));
        } catch (Exception e) {
            com.zenrivio.android.logging.Logger.error("RegistrationManager", "registration failed", e);
        } finally {
            inProgress = false;
        }
        com.zenrivio.verizonoobe.RegistrationListener done = listener;
        if (done != null) {
            done.onRegistrationResult(result);
        }
    }
}
