package com.zenrivio.wifi;

/**
 * The action that stops Wi-Fi protection; WifiComponent fills its injected fields.
 */
public class ActionStopWifi {
}
