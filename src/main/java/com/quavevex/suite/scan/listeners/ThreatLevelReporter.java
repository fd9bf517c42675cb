package com.quavevex.suite.scan.listeners;

import com.quavevex.suite.scan.UIHandlers.ScanUIHandler;

/**
 * The scan screen's side of the scan handler's reports: a started scan takes the screen back to
 * its scanning shield (onScanReset), a reported threat level reaches onThreatLevelChanged.
 */
public abstract class ThreatLevelReporter implements com.quavevex.suite.scan.support.ThreatLevelReporter {

    public abstract void onThreatLevelChanged(ScanUIHandler.ThreatType threatType);

    public abstract void onScanReset();

    @Override
    public void onScanStarted() {
        onScanReset();
    }

    @Override
    public void reportThreatLevel(ScanUIHandler.ThreatType threatType) {
        onThreatLevelChanged(threatType);
    }
}
