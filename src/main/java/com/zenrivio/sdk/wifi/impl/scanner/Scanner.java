package com.zenrivio.sdk.wifi.impl.scanner;

import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.result.WifiRisk;

/**
 * One kind of Wi-Fi check; it reports through its ScanCB.
 */
public interface Scanner {
    interface ScanCB {
        void scanning(Scanner scanner, ScanObject scanObject);

        /** risk is null when the object is clean or could not be checked. */
        void finished(Scanner scanner, ScanObject scanObject, WifiRisk risk);
    }

    String getScannerName();

    void setScanCB(ScanCB callback);

    void scan(ScanObject scanObject);

    void cancel();
}
