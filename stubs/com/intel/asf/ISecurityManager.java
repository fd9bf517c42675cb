// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the "security" system service: opens a session.
package com.intel.asf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISecurityManager extends IInterface {
    ISecuritySession getSession(IBinder client) throws RemoteException;

    /** The service side (in-process: the caller gets the service object itself). */
    abstract class Stub extends Binder implements ISecurityManager {
        private static final String DESCRIPTOR = "com.intel.asf.ISecurityManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISecurityManager asInterface(IBinder binder) {
            return binder == null ? null : (ISecurityManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
