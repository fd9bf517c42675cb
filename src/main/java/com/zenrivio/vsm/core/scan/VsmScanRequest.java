package com.zenrivio.vsm.core.scan;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.vsm.sdk.DeviceScanMgr;

import java.util.LinkedList;

/**
 * Device scan request tagged with the caller's scan type, a full-scan flag and whether the user
 * asked for it. All are fixed at construction.
 */
public class VsmScanRequest extends DeviceScanMgr.DeviceScanRequest {
     public final String scanType;
     public final boolean fullScan;
     /** The user asked for this scan (its type is "DeviceScanManual"). */
     public final boolean manual;

    /**
     * detectors is passed to the base as its enumerator list. OasOnInsertScan passes null policies
     * and full=false.
     */
    public VsmScanRequest(String scanType, LinkedList<ScanPolicy> policies,
            LinkedList<ObjectScanner> scanners, LinkedList<ContentEnumerator> detectors, boolean full) {
		super(policies, scanners, detectors);
		this.scanType = scanType;
		this.fullScan = full;
		this.manual = "DeviceScanManual".equals(scanType);
	}
}
