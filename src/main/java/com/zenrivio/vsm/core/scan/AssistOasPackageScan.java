/*
 * Turns cloud reputation updates into real-time scan results for installed apps. enable()
 * registers a private ReputationListener with the local scanner of CloudScanManager, and disable()
 * and destroy() remove it. While mEnabled is true, each reputation entry is first checked against
 * the trusted list in TrustedThreatMgr and then classified by ThreatMgr. Infected entries become
 * Threat objects reported through the RealtimeScanMgr with this scanner's weight. Clean entries
 * are reported as a clean app object, and entries that are neither produce no report.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.util.Log;

import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.LocalScanner;
import com.zenrivio.cloudscan.mc20.ReputationEntry;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.vsm.core.util.ThreatFactory;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.List;

public class AssistOasPackageScan
        extends AssistOasScanBase {
    
    /**
     * Both managers are looked up once in the constructor, by name through VirusScanMgr, and
     * reused for every reputation batch.
     */
    private ThreatMgr threatMgr = null;
    private TrustedThreatMgr trustedThreatMgr = null;
    /**
     * One listener instance is kept so that the same object given to addListener can later be
     * given to removeListener.
     */
    private ReputationListener reputationListener = new ReputationListener();

    public AssistOasPackageScan(Context context, int weight, RealtimeScanMgr oasMgr) {
        super(context, weight, oasMgr);
        threatMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:ThreatMgr");
        trustedThreatMgr = (TrustedThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:TrustedThreatMgr");
    }
    
    public AssistOasPackageScan(Context context, RealtimeScanMgr oasMgr) {
        // Delegates with the default weight that CloudAppScanner derives from the context, so
        // reports from this scanner carry that weight.
        this(context, CloudAppScanner.getDefaultWeight(context), oasMgr);
    }
    
    @Override
    public void destroy() {
        CloudScanManager.getInstance(mContext).getLocalScanner().removeListener(reputationListener);
    }

    @Override
    public void disable() {
        mEnabled = false;
        CloudScanManager.getInstance(mContext).getLocalScanner().removeListener(reputationListener);
    }

    @Override
    public void enable() {
        mEnabled = true;
        CloudScanManager.getInstance(mContext).getLocalScanner()
                .addListener(1, reputationListener);
    }

    @Override
    public String getType() {
        return "OasScanApp";
    }
    
    private class ReputationListener implements LocalScanner.ReputationObserver{
        @Override
        public void onReputationChanged(List<ReputationEntry> reputationList) {
            // The listener is removed only in disable() after the flag changes, so the flag is
            // checked first and a whole batch is dropped while disabled.
            if (!mEnabled) {
                return;
            }
            
            // A null or empty list is ignored without logging.
            if ((null != reputationList) && (reputationList.size() != 0)) {
                if (Tracer.isLoggable("AssistOasPackageScan", Log.DEBUG)) {
                    Tracer.d("AssistOasPackageScan", "onChange repution list size: " + reputationList.size());
                }
                for (ReputationEntry entry : reputationList) {
                    // Entries without app information cannot be matched to a package and are
                    // skipped.
                    if (null == entry.appInfo) {
                        continue;
                    }
                    // A trusted package is skipped before any reputation check, so it is reported
                    // neither as a threat nor as clean.
                    if ((null != trustedThreatMgr)
                            && trustedThreatMgr.isTrusted(entry.appInfo.pkgName)) {
                        if (Tracer.isLoggable("AssistOasPackageScan", Log.DEBUG)) {
                            Tracer.d("AssistOasPackageScan", "Trusted application: " + entry.appInfo.pkgName);
                        }
                        continue;
                    }
                    if (threatMgr.isReputationInfected(entry.appInfo)) {
                        if (Tracer.isLoggable("AssistOasPackageScan", Log.DEBUG)) {
                            Tracer.d("AssistOasPackageScan", "Receive an infected reputation: "
                                    + entry.appInfo.pkgName);
                        }
                        Threat threat = ThreatFactory.create(mContext, entry.appInfo, mWeight);
                        // The reputation rating is attached to the threat as a string meta value
                        // before the threat is handed to the manager.
                        threat.putMeta("ThreatMeta.McRepRating", Integer.toString(entry.appInfo.rating));
                        mOasMgr.reportDetection(threat);
                    }
                    else if (threatMgr.isReputationClean(entry.appInfo)) {
                        if (Tracer.isLoggable("AssistOasPackageScan", Log.DEBUG)) {
                            Tracer.d("AssistOasPackageScan", "Receive a clean reputation: "
                                    + entry.appInfo.pkgName);
                        }
                        
                        // The object URI is built from the app content type and the package name,
                        // and its object ID identifies the app in the clean report.
                        String uri = Threat.buildObjUri(ContentType.APP.getTypeString(),
                                entry.appInfo.pkgName);
                        if (threatMgr.isInfected(uri)) {
                        }
                        mOasMgr.reportClean(new AppScanObj(mContext, Threat.getObjID(uri)), mWeight);
                    }
                }
            }
        }

        @Override
        public void onReputationRemoved(List<String> reputationList) {
        }
    }
}
