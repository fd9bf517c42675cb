// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the interprocess interface (nothing here calls into it).
package com.intel.asf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IInterprocessSecurityManager extends IInterface {
    /** The service side (in-process: the caller gets the service object itself). */
    abstract class Stub extends Binder implements IInterprocessSecurityManager {
        private static final String DESCRIPTOR = "com.intel.asf.IInterprocessSecurityManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInterprocessSecurityManager asInterface(IBinder binder) {
            return binder == null ? null : (IInterprocessSecurityManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
