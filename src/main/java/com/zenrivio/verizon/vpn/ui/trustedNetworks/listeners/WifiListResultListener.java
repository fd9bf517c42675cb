package com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners;

/**
 * Hears whether the Wi-Fi list found any network to trust.
 */
public interface WifiListResultListener {
    void onWifiListResult(boolean noNetworks);
}
