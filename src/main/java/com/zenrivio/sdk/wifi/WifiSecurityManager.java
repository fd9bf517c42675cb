/*
 * Wi-Fi security service calls: a one-off scan of one object or of a collection returns a
 * cancellable WifiScanTask and reports each object's reputation to the observer, while real-time
 * scanning is switched on and off separately, plain or with a notification id and Notification.
 */
package com.zenrivio.sdk.wifi;

import android.app.Notification;

import com.zenrivio.sdk.wifi.content.ScanObject;

import java.util.Collection;

/**
 * The Wi-Fi security service ("mfe.wifi"): one-off scans and the real-time scan.
 */
public interface WifiSecurityManager {
    WifiScanTask scan(ScanObject wifiObj, ScanStrategy scanStrategy, ScanObserver observer);

    WifiScanTask scan(Collection<ScanObject> wifiObjlist, ScanStrategy scanStrategy, ScanObserver observer);

    void enableRealTimeScanService(ScanStrategy scanStrategy, ScanObserver scanObserver, int foregroundId,
            Notification notification);

    void disableRealTimeScanService();

    void enableRealTimeScan(ScanStrategy scanStrategy, ScanObserver scanObserver);

    void disableRealTimeScan();
}
