package com.zenrivio.wifi.common;

/**
 * Keys the Wi-Fi pop-ups share.
 */
public final class WifiConstants {
    /** The open network the user chose to stay on, as SKIPPED_NETWORK_PREFIX + ":" + SSID. */
    public static final String SKIPPED_NETWORK_KEY = "skipped_network";
    public static final String SKIPPED_NETWORK_PREFIX = "skipped";

    private WifiConstants() {
    }
}
