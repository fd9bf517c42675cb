package com.zenrivio.dsf.scan.core;

/**
 * A scanned object together with the threats found in it.
 */
public class InfectedObj implements ScanResult {
    private final ScanObj scanObj;
    private final Threat[] threats;
    private final int weight;

    protected InfectedObj(ScanObj scanObj, Threat[] threats, int weight) {
        this.scanObj = scanObj;
        this.threats = threats;
        this.weight = weight;
    }

    public static InfectedObj create(ScanObj scanObj, Threat[] threats, int weight) {
        if (scanObj == null) {
            return null;
        }
        return new InfectedObj(scanObj, threats, weight);
    }

    public ScanObj getScanObj() {
        return scanObj;
    }

    public Threat[] getThreats() {
        return threats;
    }

    public int getWeight() {
        return weight;
    }

    public String getContentType() {
        return scanObj.getContentType();
    }

    public String getID() {
        return scanObj.getID();
    }
}
