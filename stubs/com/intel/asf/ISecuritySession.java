// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: a session: hands out the framework's interfaces.
package com.intel.asf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISecuritySession extends IInterface {
    IBinder getInterface(String name, InterfaceVersion minVersion, ExceptionHolder holder) throws RemoteException;

    boolean setTimeout(int timeout) throws RemoteException;

    /** The service side (in-process: the caller gets the service object itself). */
    abstract class Stub extends Binder implements ISecuritySession {
        private static final String DESCRIPTOR = "com.intel.asf.ISecuritySession";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISecuritySession asInterface(IBinder binder) {
            return binder == null ? null : (ISecuritySession) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
