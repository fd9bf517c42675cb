package com.zenrivio.vpn_sdk.listners;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN SDK's status: the shared instance hands each status to the listeners added to it.
 */
public class VPNStatusListner {
    public enum ConnectionStatus {
        INITIALIZED, INITIALIZATIONFAILED, AUTHENTICATIONSUCCESS, AUTHENTICATIONNOTCOMPLETED,
        CONNECTING, CONNECTED, DISCONNECTED, NEEDS_PERMISSION, ERROR
    }

    private static VPNStatusListner instance;
    private final CopyOnWriteArrayList<VPNStatusListner> listeners = new CopyOnWriteArrayList<>();

    public static synchronized VPNStatusListner getInstance() {
        if (instance == null) {
            instance = new VPNStatusListner();
        }
        return instance;
    }

    public void addListner(VPNStatusListner listner) {
        listeners.addIfAbsent(listner);
    }

    public void removeListner(VPNStatusListner listner) {
        listeners.remove(listner);
    }

    public void notify(ConnectionStatus status) {
        onStatusChanged(status);
        for (VPNStatusListner l : listeners) {
            l.onStatusChanged(status);
        }
    }

    /** Called with each status; subclasses follow it here. */
    public void onStatusChanged(ConnectionStatus status) {
    }
}
