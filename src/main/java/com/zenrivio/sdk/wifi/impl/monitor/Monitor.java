package com.zenrivio.sdk.wifi.impl.monitor;

import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.result.WifiRisk;

public interface Monitor {
    /** Receives a threat a monitor found on the connected network. */
    interface Observer {
        void onThreat(ScanObject object, WifiRisk risk);
    }

    void start();

    void stop();

    boolean isRunning();

    WifiRisk getRisk(ScanObject object);
}
