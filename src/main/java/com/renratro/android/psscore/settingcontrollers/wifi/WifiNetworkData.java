package com.renratro.android.psscore.settingcontrollers.wifi;

import java.io.Serializable;

/**
 * One visible Wi-Fi network, as the platform's scan lists it.
 */
@SuppressWarnings("serial")
public class WifiNetworkData implements Serializable {
    public String Ssid;
    public String Bssid;
    public String Capabilities;
    public int Level;
    public int Frequency;
}
