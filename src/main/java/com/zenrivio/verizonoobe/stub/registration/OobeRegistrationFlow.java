package com.zenrivio.verizonoobe.stub.registration;

import android.content.Context;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.RegistrationInfo;
import com.zenrivio.oobe.RegistrationManager;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.verizonoobe.OobeManager;

/**
 * Registers this device with the backend after the setup wizard, with the phone number that the
 * setup left, in the background; the result goes to OobeManager.
 */
public class OobeRegistrationFlow {

    private final Context context;

    public OobeRegistrationFlow(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Does nothing when the setup left no account to register. */
    public void start() {
        OobeStorage storage = OobeStorage.getInstance(context);
        final String msisdn = storage.getString("suw.msisdn", storage.getString("msisdn", null));
        final String email = storage.getString("suw.email", storage.getString("email", msisdn));
        if (email == null) {
            return;
        }
        final OobeManager manager = OobeManager.getInstance(context);
        manager.setPendingState();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ResultCode result = RegistrationManager.getInstance(context).registerAccount(
                        new RegistrationInfo(email, null, msisdn, null, null, null));
                OobeManager.handleRegistrationResult(result, manager);
            }
        });
    }
}
