/*
 * Snapshot of a running scan: the object and item being scanned, percent and elapsed time, overall
 * counters, and per-content-type counters. The constructor copies the live AtomicLong maps into
 * plain Long maps, so later increments by the scan do not show in a report already made.
 */
package com.zenrivio.dsf.scan.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A snapshot of a device scan's progress and statistics.
 */
public class ProgressReport {
    public final ScanObj objScanning;
    public final String contentTypeScanning;
    public final String itemScanning;
    public final String subItemScanning;
    public final String itemScanningPkgName;
    public final float percent;
    public final long elapsedTime;
    public final boolean waitingForReferenceScans;
    public final long scansStarted;
    public final long detected;
    public final long errors;
    public final long itemsScanned;
    public final long subItemsScanned;
    public final long infectedObjects;
    public final long threats;
    public final Map<String, Long> finishedByType;
    public final Map<String, Long> subItemsByType;
    public final Map<String, Long> infectedByType;
    public final Map<String, Long> threatsByType;

    /**
     * Scalar values are stored as given; only the four maps are transformed.
     */
    public ProgressReport(ScanObj objScanning, String contentType, String item, String subItem, String pkgName,
            float percent, long elapsedTime, boolean waitingForReferenceScans, long scansStarted, long detected,
            long errors, long itemsScanned, long subItemsScanned, long infectedObjects, long threats,
            Map<String, AtomicLong> finishedByType, Map<String, AtomicLong> subItemsByType,
            Map<String, AtomicLong> infectedByType, Map<String, AtomicLong> threatsByType) {
        this.objScanning = objScanning;
        this.contentTypeScanning = contentType;
        this.itemScanning = item;
        this.subItemScanning = subItem;
        this.itemScanningPkgName = pkgName;
        this.percent = percent;
        this.elapsedTime = elapsedTime;
        this.waitingForReferenceScans = waitingForReferenceScans;
        this.scansStarted = scansStarted;
        this.detected = detected;
        this.errors = errors;
        this.itemsScanned = itemsScanned;
        this.subItemsScanned = subItemsScanned;
        this.infectedObjects = infectedObjects;
        this.threats = threats;
        // Each map is copied value by value here; counters are read one at a time, so the totals
        // across keys are not taken at one instant.
        this.finishedByType = copy(finishedByType);
        this.subItemsByType = copy(subItemsByType);
        this.infectedByType = copy(infectedByType);
        this.threatsByType = copy(threatsByType);
    }

    /**
     * A null map becomes an empty one, so readers of the report need no null check on the four
     * maps.
     */
    private static Map<String, Long> copy(Map<String, AtomicLong> counts) {
        Map<String, Long> out = new HashMap<String, Long>();
        if (counts != null) {
            for (Map.Entry<String, AtomicLong> e : counts.entrySet()) {
                out.put(e.getKey(), e.getValue().get());
            }
        }
        return out;
    }
}
