package com.zenrivio.vsm.core.scan;

/**
 * What started a device scan, named by its scan type (e.g. "DeviceScanQuick", "DeviceScanManual").
 */
public class ScanTrigger {
    public final String name;

    public ScanTrigger(String name) {
        this.name = name;
    }
}
