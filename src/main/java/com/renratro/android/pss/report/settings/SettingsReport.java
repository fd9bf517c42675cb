package com.renratro.android.pss.report.settings;

import com.renratro.android.pss.report.bluetooth.Bluetooth;
import com.renratro.android.pss.report.wifi.Wifi;
import com.renratro.psscore.datacollection.SharedEntity;

/**
 * Report of device settings, sent under the "settings" key.
 */
public class SettingsReport extends SharedEntity {
    private static final long serialVersionUID = 7774960761777611709L;
    public boolean IsRoaming;
    public Bluetooth Bluetooth;
    public Wifi Wifi;
    public boolean GPSEnabled;
    public boolean AutoSync;
    public Screen Screen;
    /**
     * Boxed Booleans, so these two may be null, unlike the primitive flags above.
     */
    public Boolean IsMobileDataEnabled;
    public Boolean IsGoogleLocationServiceEnabled;

    @Override
    public String getListenerUrlPath() {
        return "android-settings";
    }

    @Override
    public String getKey() {
        return "settings";
    }
}
