package com.zenrivio.vsm.core.scan;

/**
 * A device scan as it was asked for: its name (the scan type, e.g. "DeviceScanQuick") and whether
 * it is the first scan after setup.
 */
public class ScanTask {
    public final String name;
    public final boolean initialScan;

    public ScanTask(String name, boolean initialScan) {
        this.name = name;
        this.initialScan = initialScan;
    }
}
