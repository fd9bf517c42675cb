package com.renratro.android.pss.report.wifi;

import com.renratro.android.psscore.settingcontrollers.wifi.WifiNetworkData;
import com.renratro.psscore.datacollection.SharedEntity;

import java.io.Serializable;
import java.util.List;

/**
 * Pairs the key "wifi" with the listener path "android-wifi", as the other reports do.
 */
public class WifiReport extends SharedEntity implements Serializable {
	private static final long serialVersionUID = 3541960566169776259L;
	public Wifi WifiSettings;
    /**
     * Filled from the platform's list of visible networks.
     */
    public List<WifiNetworkData> AvailableNetworks;

    @Override
    public String getListenerUrlPath() {
        return "android-wifi";
    }

    @Override
    public String getKey() {
        return "wifi";
    }
}
