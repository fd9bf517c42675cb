package com.zenrivio.wifi;

/**
 * Handles the Wi-Fi protection service's requests; WifiComponent fills its injected fields.
 */
public class WifiServiceHandler {
}
