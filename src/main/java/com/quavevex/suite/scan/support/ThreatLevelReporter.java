package com.quavevex.suite.scan.support;

import com.quavevex.suite.scan.UIHandlers.ScanUIHandler;

/**
 * What the scan handler tells its screen: a scan it started, and the threat level it heard of.
 */
public interface ThreatLevelReporter {
    void onScanStarted();

    void reportThreatLevel(ScanUIHandler.ThreatType threatType);
}
