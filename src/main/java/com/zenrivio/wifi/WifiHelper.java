package com.zenrivio.wifi;

import android.content.Context;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.sdk.wifi.ScanObserver;
import com.zenrivio.sdk.wifi.WifiSecurityManager;

/**
 * The app's side of Wi-Fi protection; it knows whether the VPN covers the traffic.
 */
public class WifiHelper {
    private static WifiHelper instance;
    /** The application the instance belongs to; a new application gets a new instance. */
    private static Context owner;
    private final Context context;
    private volatile boolean vpnActive;
    private ScanObserver scanObserver;

    private WifiHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WifiHelper getInstance(Context context) {
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new WifiHelper(context);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    public void onVpnStarted() {
        vpnActive = true;
    }

    public void onVpnStopped() {
        vpnActive = false;
    }

    public boolean isVpnActive() {
        return vpnActive;
    }

    /** Who hears the real-time scan's results once protection starts. */
    public void setScanObserver(ScanObserver observer) {
        scanObserver = observer;
    }

    /** Starts the real-time scan of the networks the device joins ("mfe.wifi"). */
    public void startProtection() {
        WifiSecurityManager scan = (WifiSecurityManager) AppFramework.getInstance(context).getService("mfe.wifi");
        if (scan != null && scanObserver != null) {
            scan.enableRealTimeScan(task -> 0, scanObserver);
        }
    }

    public void stopProtection() {
        WifiSecurityManager scan = (WifiSecurityManager) AppFramework.getInstance(context).getService("mfe.wifi");
        if (scan != null) {
            scan.disableRealTimeScan();
        }
    }

    /** Reads again whether the VPN covers the traffic. */
    public void refresh() {
        vpnActive = com.zenrivio.verizon.vpn.manager.VpnManager.getInstance(context).isVpnActive();
    }

    /** Hears the network the real-time scan last checked, its risk and the protection's status. */
    public interface Listener {
        void onNetworkChanged(com.zenrivio.sdk.wifi.content.AccessPoint network);

        void onRiskChanged(com.zenrivio.sdk.wifi.network.WifiConnection current,
                           com.zenrivio.sdk.wifi.result.WifiRisk risk, Object trigger);

        void onStatusChanged();
    }

    private final java.util.List<Listener> listeners = new com.zenrivio.android.concurrent.SnapshotArrayList<Listener>();
    private volatile com.zenrivio.sdk.wifi.network.WifiConnection connection;
    private volatile com.zenrivio.sdk.wifi.result.WifiRisk risk;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** The network the real-time scan last checked, while the device is still on it; else null. */
    public com.zenrivio.sdk.wifi.content.AccessPoint getAccessPoint() {
        com.zenrivio.sdk.wifi.network.WifiConnection current = connection;
        return current != null && com.zenrivio.wifi.util.WifiUtils.isConnectedTo(context, current.getSSID())
                ? current : null;
    }

    /** The highest risk found on the current network; Low when it has none or the device left it. */
    public com.zenrivio.sdk.wifi.result.WifiRisk.RiskLevel getRiskLevel() {
        com.zenrivio.sdk.wifi.result.WifiRisk current = risk;
        return current != null && getAccessPoint() != null
                ? current.getRiskLevel() : com.zenrivio.sdk.wifi.result.WifiRisk.RiskLevel.Low;
    }

    /** Takes in the real-time scan's result for the network just joined and tells the listeners. */
    public void onScanned(com.zenrivio.sdk.wifi.result.WifiReputation reputation) {
        if (!(reputation.getScanObject() instanceof com.zenrivio.sdk.wifi.content.AccessPoint)) {
            return;
        }
        com.zenrivio.sdk.wifi.content.AccessPoint ap = (com.zenrivio.sdk.wifi.content.AccessPoint) reputation.getScanObject();
        com.zenrivio.sdk.wifi.result.WifiRisk highest = null;
        for (com.zenrivio.sdk.wifi.result.WifiRisk found : reputation.getRisks()) {
            if (highest == null || found.getRiskLevel().compareTo(highest.getRiskLevel()) > 0) {
                highest = found;
            }
        }
        boolean newNetwork = connection == null || !connection.getID().equals(ap.getID());
        connection = new com.zenrivio.sdk.wifi.network.WifiConnection(ap.getSSID(), ap.getBSSID());
        risk = highest;
        for (Listener listener : listeners) {
            if (newNetwork) {
                listener.onNetworkChanged(ap);
            }
            if (highest != null) {
                listener.onRiskChanged(connection, highest, reputation);
            } else {
                listener.onStatusChanged();
            }
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The highest risk found on the current network; null when it has none or the device left it. */
    public com.zenrivio.sdk.wifi.result.WifiRisk getCurrentRisk() {
        return getAccessPoint() != null ? risk : null;
    }
}
