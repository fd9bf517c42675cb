package com.zenrivio.sdk.wifi.content;

/**
 * Something the Wi-Fi scanners can check: an access point or a network.
 */
public interface ScanObject {
    String getID();
}
