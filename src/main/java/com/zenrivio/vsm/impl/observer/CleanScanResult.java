package com.zenrivio.vsm.impl.observer;

import com.zenrivio.sdk.vsm.content.ScanSource;

/**
 * The result of an item found clean: no threat, category 0.
 */
public class CleanScanResult extends ScanResultDefault {
    public CleanScanResult(ScanSource source) {
        super(source);
    }

    @Override
    public int getCategory() {
        return 0;
    }
}
