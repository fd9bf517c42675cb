package com.zenrivio.dsf.scan.core;

import java.util.List;

/**
 * Decides which scanners scan an object of its content type and how their results combine.
 */
public interface ScanPolicy {
    class ScanCount {
        public int critical = 0;
        public int reference = 0;
    }

    String getSupportedContentType();

    /** Hands the object to the scanners that should scan it; the counts of critical and reference scans started. */
    ScanCount scan(List<ObjectScanner> scanners, ScanObj scanObj);

    /** Combines a new scanner result with the one already held for the object; null when clean. */
    InfectedObj resolveInfection(InfectedObj infection, InfectedObj old);
}
