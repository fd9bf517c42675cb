/*
 * Authentication kinds of a Wi-Fi network, as eight enum constants.
 */
package com.zenrivio.sdk.wifi.impl.result;

public enum WifiAuthType {
    NONE, WEP, WPA_PSK, WPA2_PSK, WPA_EAP, IEEE8021X, RSN, OTHERS
}
