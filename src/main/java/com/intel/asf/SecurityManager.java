/*
 * Obtains the "security" system service, opens a session on it and hands out typed managers for
 * named sub-interfaces. getInstance returns null at any failure along that path. getInterface asks
 * the session for a binder and turns any exception the service reported into one of its three
 * declared exceptions. It then wraps the binder in the manager class that matches the requested
 * name. setTimeout is forwarded to the same session.
 */
package com.intel.asf;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class SecurityManager {
    /**
     * These interface name strings are the keys that getInterface matches with equals.
     */
    public final static String EVENT_HANDLER_INTERFACE = "com.intel.asf.SecurityEventHandler";
    public final static InterfaceVersion EVENT_HANDLER_VERSION = new InterfaceVersion(1, 0);
    public final static String APPLICATION_INTERFACE = "com.intel.asf.ApplicationSecurityManager";
    public final static String INTERPROCESS_INTERFACE = "com.intel.asf.InterprocessSecurityManager";
    public final static String FILESYSTEM_INTERFACE = "com.intel.asf.FilesystemSecurityManager";
    public final static String DEVICE_INTERFACE = "com.intel.asf.DeviceSecurityManager";
    private final ISecurityManager manager;
    private final ISecuritySession session;
    /**
     * One BuildVersion is shared by all instances and returned from getBuildVersion.
     */
    private static final BuildVersion buildVersion = new BuildVersion();

    SecurityManager(ISecurityManager manager, ISecuritySession session) {
        this.manager = manager;
        this.session = session;
    }

    public static SecurityManager getInstance() {
        IBinder b = ServiceManager.getService("security");
        if (b == null) {
            return null;
        }

        ISecurityManager manager = ISecurityManager.Stub.asInterface(b);

        // Each getInstance call creates a new Binder and makes its own getSession call.
        IBinder buffer = new Binder();
        ISecuritySession session;
        try {
            session = manager.getSession(buffer);
        } catch (RemoteException ex) {
            Log.e("SecurityManager", "error calling getSession()", ex);
            return null;
        }

        if (session == null) {
            Log.e("SecurityManager", "null session");
            return null;
        }

        return new SecurityManager(manager, session);
    }

    public BuildVersion getBuildVersion() {
        return buildVersion;
    }

    public int getAsfVersion() {
        // A fixed 2, independent of BuildVersion.PLATFORM_ASF_VERSION.
        return 2;
    }

    public Object getInterface(String iface, InterfaceVersion minVersion) throws UnsupportedInterfaceException, AccessDeniedException, UnavailableInterfaceException {
        if (iface == null) {
            Log.e("SecurityManager", "a null interface was passed to getInterface().");
            throw new UnsupportedInterfaceException("requested interface was null");
        }

        ExceptionHolder h = new ExceptionHolder();
        IBinder b = null;
        try {
            // A Binder failure becomes UnavailableInterfaceException, while service-side errors
            // come back through the holder h.
            b = session.getInterface(iface, minVersion, h);
        } catch (RemoteException ex) {
            Log.e("SecurityManager", "interface \"" + iface  + "\" exception: " + ex.getMessage());
            throw new UnavailableInterfaceException("binder error while attempting to reach interface: " + ex.getMessage());
        }

        // A reported exception of one of the three declared types is rethrown with its own type.
        // Any other type becomes an UnavailableInterfaceException that names its class.
        AsfException ex = h.getException();
        if (ex != null) {
            Log.e("SecurityManager", "interface \"" + iface  + "\" exception: " + ex.getMessage());
            if (ex instanceof UnsupportedInterfaceException) {
                throw (UnsupportedInterfaceException)ex;
            } else if (ex instanceof AccessDeniedException) {
                throw (AccessDeniedException)ex;
            } else if (ex instanceof UnavailableInterfaceException) {
                throw (UnavailableInterfaceException)ex;
            } else {
                Log.e("SecurityManager", "Unknown exception received: " + ex.getClass().getName());
                throw new UnavailableInterfaceException("interface cannot be acquired due to an unhandled exception: " + ex.getClass().getName());
            }
        }

        // A null binder with no reported error is treated as a version mismatch and returns null
        // instead of throwing. Callers must therefore check for null as well as catch.
        if (b == null) {
            Log.e("SecurityManager", "interface \"" + iface + "\" version mismatch");
            return null;
        }

        // The name is matched only after the session returned a non-null binder.
        // EVENT_HANDLER_INTERFACE yields the raw ISecurityEventHandler proxy, and the other known
        // names yield wrapper managers that the caller must cast.
        if (APPLICATION_INTERFACE.equals(iface)) {
            return new ApplicationSecurityManager(IApplicationSecurityManager.Stub.asInterface(b));
        } else if (INTERPROCESS_INTERFACE.equals(iface)) {
            return new InterprocessSecurityManager(IInterprocessSecurityManager.Stub.asInterface(b));
        } else if (FILESYSTEM_INTERFACE.equals(iface)) {
            return new FilesystemSecurityManager(IFilesystemSecurityManager.Stub.asInterface(b));
        } else if (DEVICE_INTERFACE.equals(iface)) {
            return new DeviceSecurityManager(IDeviceSecurityManager.Stub.asInterface(b));
        } else if (EVENT_HANDLER_INTERFACE.equals(iface)) {
            return ISecurityEventHandler.Stub.asInterface(b);
        } else {
            Log.e("SecurityManager", "unknown interface \"" + iface + "\".");
            throw new UnsupportedInterfaceException("unknown interface \"" + iface  + "\".");
        }
    }

    public boolean setTimeout(int timeout) {
        try {
            // Returns the session's result, or false when the call fails, so false can mean either
            // outcome.
            return session.setTimeout(timeout);
        } catch (RemoteException ex) {
            Log.e("SecurityManager", "error proxying to setTimeout()", ex);
        }
        return false;
    }
}
