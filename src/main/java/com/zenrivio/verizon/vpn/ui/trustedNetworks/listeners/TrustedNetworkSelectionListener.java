package com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners;

import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;

/**
 * Hears a network chosen to be trusted, and a trusted network chosen for removal.
 */
public interface TrustedNetworkSelectionListener {
    void onWifiSelected(ScannedWiFi scannedWiFi);

    void onSwipeDelete(int position);
}
