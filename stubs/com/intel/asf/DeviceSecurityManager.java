// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the device interface's client: its watches, and the listener that answers their events.
package com.intel.asf;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DeviceSecurityManager {
    private final IDeviceSecurityManager service;
    private OnSecurityEventListener listener = null;

    private final ISecurityEventHandler.Stub eventHandler = new ISecurityEventHandler.Stub() {
        public SecurityEventResponse handleSecurityEvent(SecurityEvent event) {
            OnSecurityEventListener cb = listener;
            return cb != null ? cb.onSecurityEvent(event) : null;
        }
    };

    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            OnSecurityEventListener cb = listener;
            if (cb != null) {
                cb.onSecurityEvent(new DeviceSecurityEvent(DeviceSecurityEvent.Type.SERVICE_TERMINATED));
            }
        }
    };

    DeviceSecurityManager(IDeviceSecurityManager service) {
        this.service = service;
    }

    public void addWatch(DeviceWatch watch) {
        try {
            service.addWatch(watch);
        } catch (RemoteException ex) {
            Log.e("DeviceSecurityManager", "error proxying to addWatch()", ex);
        }
    }

    public void removeWatch(DeviceWatch watch) {
        try {
            service.removeWatch(watch);
        } catch (RemoteException ex) {
            Log.e("DeviceSecurityManager", "error proxying to removeWatch()", ex);
        }
    }

    public Set<DeviceWatch> getWatches() {
        try {
            return new HashSet<DeviceWatch>(service.getWatches());
        } catch (RemoteException ex) {
            Log.e("DeviceSecurityManager", "error proxying to getWatches()", ex);
            return new HashSet<DeviceWatch>();
        }
    }

    public void clearWatches() {
        try {
            service.clearWatches();
        } catch (RemoteException ex) {
            Log.e("DeviceSecurityManager", "error proxying to clearWatches()", ex);
        }
    }

    public synchronized void setOnSecurityEventListener(OnSecurityEventListener l) {
        boolean preexisting = listener != null;
        listener = l;
        try {
            service.setSecurityEventHandler(l == null ? null : eventHandler);
            if (l == null && preexisting) {
                service.asBinder().unlinkToDeath(deathRecipient, 0);
            } else if (l != null && !preexisting) {
                service.asBinder().linkToDeath(deathRecipient, 0);
            }
        } catch (RemoteException ex) {
            deathRecipient.binderDied();
        }
    }
}
