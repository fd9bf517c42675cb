package com.renratro.android.pss.report.wifi;

import java.io.Serializable;

/**
 * Wi-Fi state embedded in both SettingsReport and WifiReport.
 */
public class Wifi implements Serializable {
    public String Mac;
    public boolean IsEnabled;
    public boolean IsDiscovering;
    public boolean IsConnected;
}
