// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the application interface (nothing here calls into it).
package com.intel.asf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IApplicationSecurityManager extends IInterface {
    /** The service side (in-process: the caller gets the service object itself). */
    abstract class Stub extends Binder implements IApplicationSecurityManager {
        private static final String DESCRIPTOR = "com.intel.asf.IApplicationSecurityManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApplicationSecurityManager asInterface(IBinder binder) {
            return binder == null ? null : (IApplicationSecurityManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
