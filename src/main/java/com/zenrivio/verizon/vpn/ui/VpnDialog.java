package com.zenrivio.verizon.vpn.ui;

import android.content.Context;

import com.zenrivio.verizon.vpn.handlers.VpnConnector;
import com.zenrivio.verizon.vpn.manager.VpnManager;

/**
 * Brings the VPN in line with the Safe Wi-Fi settings when they change.
 */
public class VpnDialog {

    /** Signs the VPN in, then protects the current network as the settings say. */
    public void start(Context context, String reason) {
        VpnManager.getInstance(context).init();
        new VpnConnector(context).connect();
    }

    /** The protect-unknown-Wi-Fi setting changed. */
    public void show(Context context, String reason) {
        new VpnConnector(context).connect();
    }

    /** The trusted networks changed: a network now trusted needs no VPN. */
    public void dismiss(Context context, String reason) {
        VpnManager manager = VpnManager.getInstance(context);
        if (manager.isVpnStarted() && !manager.isProtectionEnabled()) {
            manager.disconnect();
        }
        new VpnConnector(context).connect();
    }

    public void connect(Context context) {
        start(context, "");
    }

    public void disconnect(Context context) {
        VpnManager.getInstance(context).disconnect();
    }

    /** The screen the VPN is reconnected for. */
    private android.app.Activity host;

    public void attach(android.app.Activity activity) {
        host = activity;
    }

    /** Connects the VPN again, as the settings say, for the attached screen or the one given. */
    public void reconnect(Context context) {
        new VpnConnector(host != null ? host : context).connect();
    }
}
