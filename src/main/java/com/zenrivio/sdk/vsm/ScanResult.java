package com.zenrivio.sdk.vsm;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * The result of one scanned item: its threat (null when none) and its category.
 */
public interface ScanResult {
    Object getMeta(String metaType);

    Threat getThreat();

    int getCategory();
}
