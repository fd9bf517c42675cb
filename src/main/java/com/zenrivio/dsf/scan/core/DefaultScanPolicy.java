/*
 * Default policy: scan runs the object through every scanner and counts critical versus reference
 * scanners, and resolveInfection merges a new infection result with an earlier one for the same
 * object.
 */
package com.zenrivio.dsf.scan.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans each object with every scanner given and keeps the threats of all of them.
 */
public class DefaultScanPolicy implements ScanPolicy {

    @Override
    public String getSupportedContentType() {
        return null;
    }

    @Override
    public ScanCount scan(List<ObjectScanner> scanners, ScanObj scanObj) {
        ScanCount count = new ScanCount();
        if (scanners == null || scanObj == null) {
            return count;
        }
        for (ObjectScanner scanner : scanners) {
            if (scanner.isCritical()) {
                count.critical++;
            } else {
                count.reference++;
            }
            // Results arrive through each scanner's ScanCB; the count only records how many of
            // each kind were asked.
            scanner.scan(scanObj);
        }
        return count;
    }

    @Override
    public InfectedObj resolveInfection(InfectedObj infection, InfectedObj old) {
        boolean infected = infection != null && infection.getThreats() != null && infection.getThreats().length > 0;
        boolean wasInfected = old != null && old.getThreats() != null && old.getThreats().length > 0;
        if (!infected) {
            return wasInfected ? old : null;
        }
        if (!wasInfected) {
            return infection;
        }
        // LinkedHashSet keeps old threats first and drops repeats by Threat's equals: old {A, B}
        // plus new {B, C} gives {A, B, C}, with the higher of the two weights.
        Set<Threat> threats = new LinkedHashSet<Threat>();
        for (Threat t : old.getThreats()) {
            threats.add(t);
        }
        for (Threat t : infection.getThreats()) {
            threats.add(t);
        }
        return InfectedObj.create(infection.getScanObj(), threats.toArray(new Threat[threats.size()]),
                Math.max(infection.getWeight(), old.getWeight()));
    }
}
