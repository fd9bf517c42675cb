// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the device interface: watches of an app's (or every app's) access to a device.
package com.intel.asf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IDeviceSecurityManager extends IInterface {
    void addWatch(DeviceWatch watch) throws RemoteException;

    void removeWatch(DeviceWatch watch) throws RemoteException;

    List<DeviceWatch> getWatches() throws RemoteException;

    void clearWatches() throws RemoteException;

    void setSecurityEventHandler(ISecurityEventHandler handler) throws RemoteException;

    /** The service side (in-process: the caller gets the service object itself). */
    abstract class Stub extends Binder implements IDeviceSecurityManager {
        private static final String DESCRIPTOR = "com.intel.asf.IDeviceSecurityManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceSecurityManager asInterface(IBinder binder) {
            return binder == null ? null : (IDeviceSecurityManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
