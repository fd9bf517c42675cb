// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the watcher's side of the binder: answers an event.
package com.intel.asf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISecurityEventHandler extends IInterface {
    SecurityEventResponse handleSecurityEvent(SecurityEvent event) throws RemoteException;

    /** The service side (in-process: the caller gets the service object itself). */
    abstract class Stub extends Binder implements ISecurityEventHandler {
        private static final String DESCRIPTOR = "com.intel.asf.ISecurityEventHandler";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISecurityEventHandler asInterface(IBinder binder) {
            return binder == null ? null : (ISecurityEventHandler) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
