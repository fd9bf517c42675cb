/*
 * Declares a one-method binder interface with its stub and proxy. asInterface turns a binder into
 * an IOobeService, and the proxy writes the interface token and an optional Bundle to a parcel and
 * sends it under FIRST_CALL_TRANSACTION. onTransact checks the token, reads the Bundle back, calls
 * initiateRegistration and writes the RegResult into the reply. Both sides must keep the same
 * descriptor, code and field order.
 */
package com.zenrivio.oobe.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The bound registration API that another app calls (action
 * com.zenrivio.oobe.aidl.VerizonOOBEService): one call, initiateRegistration(Bundle).
 */
public interface IOobeService extends IInterface {

    /**
     * This is the token that the proxy writes and enforceInterface checks, and a mismatch makes
     * the call fail with an exception.
     */
    String DESCRIPTOR = "com.zenrivio.oobe.aidl.IOobeService";
    int TRANSACTION_initiateRegistration = IBinder.FIRST_CALL_TRANSACTION;

    RegResult initiateRegistration(Bundle params) throws RemoteException;

    /** The service side. */
    abstract class OobeServiceStub extends Binder implements IOobeService {

        public OobeServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The caller's view of a binder: the local stub itself, or a proxy to a remote one. */
        public static IOobeService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process queryLocalInterface returns the stub itself, so calls run
            // directly without parcels; otherwise a Proxy forwards them.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IOobeService) {
                return (IOobeService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_initiateRegistration) {
                data.enforceInterface(DESCRIPTOR);
                // The leading int is the proxy's presence flag: 0 means a null Bundle, and any
                // other value means a Bundle follows.
                Bundle params = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                RegResult result = initiateRegistration(params);
                reply.writeNoException();
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOobeService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public RegResult initiateRegistration(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_initiateRegistration, data, reply, 0);
                    reply.readException();
                    // readException rethrows a failure the service reported before the flag and
                    // the RegResult are read. The finally block recycles both parcels even when
                    // transact throws.
                    return reply.readInt() != 0 ? RegResult.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
