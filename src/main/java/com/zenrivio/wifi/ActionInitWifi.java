package com.zenrivio.wifi;

/**
 * The action that starts Wi-Fi protection; WifiComponent fills its injected fields.
 */
public class ActionInitWifi {
}
