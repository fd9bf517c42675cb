/*
 * A scan policy for file content. It keeps the application context rather than the caller's, and
 * hands the strategy to ScanPolicyBase. ScanRequestFactory creates one when the options supply no
 * cloud scan policy but app or file scanning is needed.
 */
package com.zenrivio.vsm.impl.request;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.sdk.vsm.ScanStrategy;

public class FileScanPolicy extends ScanPolicyBase {
    protected final Context appContext ;

    public FileScanPolicy(Context context, ScanStrategy strategy) {
        // The context must be non-null, since getApplicationContext is called on it.
        appContext = context.getApplicationContext() ;
        setScanStrategy(strategy);
    }

    @Override
    public String getSupportedContentType() {
        return ContentType.FILE.getTypeString();
    }

}
