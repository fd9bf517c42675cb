package com.renratro.android.verizon.vmsp.aidl.stub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.renratro.android.verizon.vmsp.aidl.DataListener;

/**
 * The runtime service's binder: a client registers to hear status changes and asks for the
 * status, whole or by key.
 */
public abstract class ListenerStub extends Binder implements IInterface {
    public abstract void registerListener(DataListener listener);

    public abstract void unregisterListener(DataListener listener);

    /** The status as JSON; null when it could not be built. */
    public abstract String getStatus();

    /** One status value; null for an unknown key. */
    public abstract String getValue(String key);

    @Override
    public IBinder asBinder() {
        return this;
    }
}
