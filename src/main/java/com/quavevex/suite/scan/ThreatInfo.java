/*
 * Bundles a scanned Threat with its category and three independent status flags, all exposed as
 * public mutable fields.
 */
package com.quavevex.suite.scan;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.AppDataItem;

public class ThreatInfo implements AppDataItem{
    public boolean handled;
    public boolean ignored;
    public boolean flagged;

    public Threat threat;
    public ThreatType threatType;

    public enum ThreatType {
        APP,
        FILE,
        SMS,
        ATTACHMENT,
        UNKNOWN
    }
}
