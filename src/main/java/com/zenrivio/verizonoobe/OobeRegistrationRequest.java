package com.zenrivio.verizonoobe;

import android.content.Context;

import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.RegistrationInfo;
import com.zenrivio.oobe.RegistrationManager;

/**
 * The out-of-box registration: the account is registered with the backend and kept, then the
 * device's licence is asked for.
 */
public class OobeRegistrationRequest implements RegistrationRequest {
    private final Context context;

    public OobeRegistrationRequest(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public ResultCode register(RegistrationInfo info) {
        RegistrationManager manager = RegistrationManager.getInstance(context);
        ResultCode result = manager.registerAccount(info);
        if (result.getResultcode() != ResultCode.SUCCESS.getResultcode()) {
            return result;
        }
        manager.storeInfo(info);
        return manager.finish(info);
    }
}
