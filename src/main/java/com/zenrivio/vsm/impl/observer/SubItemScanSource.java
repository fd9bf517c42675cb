package com.zenrivio.vsm.impl.observer;

import com.zenrivio.sdk.vsm.content.ScanSource;

/**
 * An item read inside another one (an entry of an archive): the outer item and the inner one.
 */
public class SubItemScanSource extends ScanSource {
    private final String subItem;

    public SubItemScanSource(String item, String subItem) {
        super(null, item);
        this.subItem = subItem;
    }

    public String getSubItem() {
        return subItem;
    }
}
