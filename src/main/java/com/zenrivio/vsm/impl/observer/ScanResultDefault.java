package com.zenrivio.vsm.impl.observer;

import com.zenrivio.sdk.vsm.content.ScanSource;

/**
 * The result of an item that no scanner could judge: no threat, category 2 (unknown). The
 * observer gets the item itself beside the result.
 */
public class ScanResultDefault extends ScanResultImpl {
    public ScanResultDefault(ScanSource source) {
        super(null);
    }

    @Override
    public int getCategory() {
        return 2;
    }
}
