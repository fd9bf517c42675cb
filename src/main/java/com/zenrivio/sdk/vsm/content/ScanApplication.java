package com.zenrivio.sdk.vsm.content;

import com.zenrivio.dsf.common.ContentType;

/**
 * An installed app as a scanned item, named by its package.
 */
public class ScanApplication extends ScanSource {
    public ScanApplication(String packageName) {
        super(ContentType.APP.getTypeString(), packageName);
    }
}
