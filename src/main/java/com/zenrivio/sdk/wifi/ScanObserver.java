package com.zenrivio.sdk.wifi;

import com.zenrivio.sdk.wifi.result.WifiReputation;

/**
 * Receives the result of a scan, one reputation per scanned object.
 */
public interface ScanObserver {
    void onScanned(WifiReputation reputation);
}
