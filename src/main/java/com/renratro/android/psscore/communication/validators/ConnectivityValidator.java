/*
 * Chain validator that passes only while NetworkUtil reports the device connected, asked afresh on
 * each isValid call.
 */
package com.renratro.android.psscore.communication.validators;

import android.content.Context;

import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.psscore.chain.ChainValidator;

/**
 * Valid while the device is connected.
 */
public class ConnectivityValidator implements ChainValidator
{
    private final Context context;

    public ConnectivityValidator(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean isValid()
    {
        // Nothing is cached, so the result follows connectivity changes between calls.
        return NetworkUtil.isConnected(context);
    }
}
