/*
 * Binder wrapper for a listener interface that declares no methods. Stub only attaches the
 * descriptor, so that a client object can be sent across as a binder. asInterface turns a received
 * binder back into an IMdmEventListener: the same object in-process, or a Proxy elsewhere. Proxy
 * makes no transactions and only keeps the remote binder for asBinder to return.
 */
package com.zenrivio.mdm.connmgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of an MDM client's event listener, handed over by registerEventListener.
 */
public interface IMdmEventListener extends IInterface {

    public static abstract class Stub extends Binder implements IMdmEventListener {
        private static final String DESCRIPTOR = "com.zenrivio.mdm.connmgr.IMdmEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMdmEventListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IMdmEventListener)
                return (IMdmEventListener) iInterface;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IMdmEventListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
