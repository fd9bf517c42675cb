/*
 * Collects the risks found on one scan object as scanner callbacks arrive, possibly on several
 * threads, and hands out copies of the list.
 */
package com.zenrivio.sdk.wifi.impl.result;

import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.result.WifiReputation;
import com.zenrivio.sdk.wifi.result.WifiRisk;

import java.util.ArrayList;
import java.util.List;

public class WifiReputationImpl implements WifiReputation {
    private final ScanObject scanObject;
    private final List<WifiRisk> risks = new ArrayList<>();

    public WifiReputationImpl(ScanObject scanObject) {
        this.scanObject = scanObject;
    }

    public synchronized void addRisk(WifiRisk risk) {
        // A null risk means clean and is ignored, and a risk equal to one already held is dropped,
        // so each kind appears once.
        if (risk != null && !risks.contains(risk)) {
            risks.add(risk);
        }
    }

    @Override
    public ScanObject getScanObject() {
        return scanObject;
    }

    @Override
    public synchronized List<WifiRisk> getRisks() {
        // Returns a copy, so callers can iterate while addRisk is still running.
        return new ArrayList<>(risks);
    }

    @Override
    public String toString() {
        return scanObject.getID() + " " + risks;
    }
}
