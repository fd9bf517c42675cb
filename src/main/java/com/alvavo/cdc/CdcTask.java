package com.alvavo.cdc;

import android.content.Context;

import com.alvavo.csp.CSPTask;
import com.zenrivio.csp.cdc.Cdc;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.common.result.CspResult;

/**
 * One call to the cross-device console services, made for this device's CSP client.
 */
public abstract class CdcTask extends CSPTask<CspResult> {

    public CdcTask(Context context) {
        super(context);
    }

    @Override
    protected void addRequiredAPI(CSPConnection.Builder builder) {
        builder.addApi(Cdc.API);
    }

    protected final String getClientId() {
        return CdcInitState.getInstance(getApplicationContext()).getClientId();
    }
}
