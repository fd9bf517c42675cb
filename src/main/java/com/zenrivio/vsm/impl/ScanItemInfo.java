package com.zenrivio.vsm.impl;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.sdk.vsm.content.ScanApplication;
import com.zenrivio.sdk.vsm.content.ScanSource;

/**
 * Names the engine's scanned items for the scan SDK.
 */
public final class ScanItemInfo {
    private ScanItemInfo() {
    }

    /** An app is named by its package, any other item by its content type and name. */
    public static ScanSource createScanSource(String contentType, String item) {
        if (ContentType.APP.getTypeString().equals(contentType)) {
            return new ScanApplication(item);
        }
        return new ScanSource(contentType, item);
    }

    public static ScanSource toScanSource(ScanObj obj) {
        return createScanSource(obj.getContentType(), obj.getID());
    }
}
