// Stand-in for the OEM's "security" system service behind the ASF SDK: it serves the device
// interface only; the system calls access() when an app opens a device, and a watch on the
// device (for that app, or for every app) hands the decision to the watcher.
package com.intel.asf;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SecurityService extends ISecurityManager.Stub {
    private static final InterfaceVersion DEVICE_VERSION = new InterfaceVersion(1, 0);
    private final DeviceService device = new DeviceService();

    @Override
    public ISecuritySession getSession(IBinder client) {
        return new ISecuritySession.Stub() {
            @Override
            public IBinder getInterface(String name, InterfaceVersion minVersion, ExceptionHolder holder) {
                if (!SecurityManager.DEVICE_INTERFACE.equals(name)) {
                    holder.setException(new UnsupportedInterfaceException("not served: " + name));
                    return null;
                }
                return minVersion.isSatisfiedBy(DEVICE_VERSION) ? device : null;
            }

            @Override
            public boolean setTimeout(int timeout) {
                return timeout > 0;
            }
        };
    }

    /** An app opens a device: ALLOW unless a watch covers it and its watcher answers otherwise. */
    public SecurityEventResponse access(DeviceSecurityEvent.Device dev, String packageName) throws RemoteException {
        ISecurityEventHandler handler = device.handler;
        if (handler != null && (device.watches.contains(new DeviceWatch(dev, packageName))
                || device.watches.contains(new DeviceWatch(dev, (String) null)))) {
            SecurityEventResponse response = handler.handleSecurityEvent(new DeviceSecurityEvent(dev, packageName));
            return response != null ? response : SecurityEventResponse.ALLOW;
        }
        return SecurityEventResponse.ALLOW;
    }

    private static class DeviceService extends IDeviceSecurityManager.Stub {
        final Set<DeviceWatch> watches = new LinkedHashSet<DeviceWatch>();
        volatile ISecurityEventHandler handler;

        @Override
        public synchronized void addWatch(DeviceWatch watch) {
            watches.add(watch);
        }

        @Override
        public synchronized void removeWatch(DeviceWatch watch) {
            watches.remove(watch);
        }

        @Override
        public synchronized List<DeviceWatch> getWatches() {
            return new ArrayList<DeviceWatch>(watches);
        }

        @Override
        public synchronized void clearWatches() {
            watches.clear();
        }

        @Override
        public void setSecurityEventHandler(ISecurityEventHandler handler) {
            this.handler = handler;
        }
    }
}
