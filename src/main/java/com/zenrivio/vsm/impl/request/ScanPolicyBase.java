package com.zenrivio.vsm.impl.request;

import com.zenrivio.dsf.scan.core.DefaultScanPolicy;
import com.zenrivio.sdk.vsm.ScanStrategy;

/**
 * A scan policy of one content type that runs every scanner on each object (DefaultScanPolicy)
 * and keeps the strategy of its request.
 */
public abstract class ScanPolicyBase extends DefaultScanPolicy {
    protected ScanStrategy scanStrategy;

    public void setScanStrategy(ScanStrategy strategy) {
        scanStrategy = strategy;
    }
}
