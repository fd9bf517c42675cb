/*
 * Binder plumbing for the two-step handshake. Stub.onTransact unmarshals incoming calls on the
 * service side and dispatches them to getSessionKey or login, while Proxy marshals the same calls
 * from a client over the remote binder. Both sides must agree on the descriptor token and on the
 * transaction codes, which are numbered in declaration order from FIRST_CALL_TRANSACTION.
 * asInterface lets an in-process caller use the Stub directly and wraps any other binder in a
 * Proxy.
 */
package com.zenrivio.mdm.connmgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Handshake binder of the MDM connection service: getSessionKey, then login with a vendor key
 * bound to that session, which answers the IMdmCmd binder (or null).
 */
public interface IMdmConnMgr extends IInterface {
    String getSessionKey() throws RemoteException;

    IBinder login(String vendorKey) throws RemoteException;

    public static abstract class Stub extends Binder implements IMdmConnMgr {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface.
         * On a mismatch enforceInterface throws, so both ends must use this exact string.
         */
        private static final String DESCRIPTOR = "com.zenrivio.mdm.connmgr.IMdmConnMgr";
        static final int TRANSACTION_getSessionKey = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * The codes are positional. Reordering or inserting a method shifts these values and
         * breaks clients that use the old numbering.
         */
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMdmConnMgr asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // queryLocalInterface returns the Stub itself when the binder lives in this process,
            // so calls skip the parcel round trip.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IMdmConnMgr)
                return (IMdmConnMgr) iInterface;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which carries no interface token to
                // enforce.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getSessionKey:
                    data.enforceInterface(DESCRIPTOR);
                    String key = getSessionKey();
                    reply.writeNoException();
                    reply.writeString(key);
                    return true;
                case TRANSACTION_login:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from login is written as a null strong binder and reads back
                    // as null in Proxy.login.
                    IBinder binder = login(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMdmConnMgr {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getSessionKey() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSessionKey, data, reply, 0);
                    // readException rethrows on the client any exception the service wrote in
                    // place of writeNoException, before the result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Parcels come from a pool. Recycling them in finally returns them even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder login(String vendorKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(vendorKey);
                    mRemote.transact(TRANSACTION_login, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
