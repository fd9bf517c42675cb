/*
 * Adds a fixed weight to the realtime scan base, so helper scanners can report clean results to
 * the realtime manager with that weight; detections are forwarded unchanged.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;

import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;

public abstract class AssistOasScanBase
        extends OasScanBase {

    protected int mWeight;
    
    public AssistOasScanBase(Context context, int weight, RealtimeScanMgr oasMgr) {
        super(context, oasMgr);

        mWeight = weight;
    }

    public void assistReportClean(ScanObj scanObj) {
        mOasMgr.reportClean(scanObj, mWeight);
    }
    
    public void assistReportDetect(Threat threat) {
        mOasMgr.reportDetection(threat);
    }
}
