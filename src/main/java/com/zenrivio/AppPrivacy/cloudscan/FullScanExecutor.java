/*
 * Binds one full-scan type to the application context so a caller can cancel that scan, read its
 * statistics and add or remove listeners without passing the type again. Cancel and statistics go
 * to FullScanManager keyed by the stored type, and listener calls pick the on-demand or scheduled
 * registry in PrivacyScanMgr by that type.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;

import com.zenrivio.AppPrivacy.sdk.Constants;

public class FullScanExecutor {
    private Context context = null;
    private int scanType = 0;

    public FullScanExecutor(Context context, int scanType) {
        // Holds the application context rather than the caller's; a null context throws here.
        this.context = context.getApplicationContext();
        this.scanType = scanType;
    }

    public boolean cancelScan() {
        return PrivacyScanMgr.cancelScan(context, scanType);
    }

    public FullScanStatistics getCurrentStatistics() {
        return FullScanManager.getInstance(context).getStatistics(scanType);
    }

    public int getScanType() {
        return scanType;
    }

    public boolean registerListener(PrivacyScanMgr.PrivacyFullScanListener listener) {
        boolean rc = false;

        // Only the on-demand and scheduled types have listener registries. Any other type, such as
        // the real-time value 4, falls through and returns false.
        switch (scanType) {
            case Constants.PRIVACY_SCAN_TYPE_ODS:
                rc = PrivacyScanMgr.registerOdsListener(context,listener);
                break;
            case Constants.PRIVACY_SCAN_TYPE_OSS:
                rc = PrivacyScanMgr.registerOssListener(context,listener);
                break;
        }

        return rc;
    }

    public boolean unregisterListener(PrivacyScanMgr.PrivacyFullScanListener listener) {
        boolean rc = false;

        switch (scanType) {
            case Constants.PRIVACY_SCAN_TYPE_ODS:
                rc = PrivacyScanMgr.unregisterOdsListener(context,listener);
                break;
            case Constants.PRIVACY_SCAN_TYPE_OSS:
                rc = PrivacyScanMgr.unregisterOssListener(context,listener);
                break;
        }

        return rc;
    }
}
