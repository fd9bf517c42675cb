package com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners;

/**
 * Hears that the Wi-Fi list closed without a network to trust.
 */
public interface TrustedNetworkEmptyListener extends WifiListResultListener {
}
