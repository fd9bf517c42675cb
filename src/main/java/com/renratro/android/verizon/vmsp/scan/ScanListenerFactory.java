/*
 * Supplies a single shared listener for the full privacy scan. It is created on the first request
 * and returned to every later caller. Its start and progress callbacks do nothing.
 */
package com.renratro.android.verizon.vmsp.scan;

import android.content.Context;

import com.renratro.android.verizon.vmsp.service.ApplicationProtectScanService;
import com.zenrivio.AppPrivacy.cloudscan.FullScanStatistics;
import com.zenrivio.AppPrivacy.cloudscan.PrivacyScanMgr;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;

/** The program's one listener of the privacy scan: at the scan's end the scan service stops. */
public final class ScanListenerFactory {
    private static PrivacyScanMgr.PrivacyFullScanListener listener;

    private ScanListenerFactory() {
    }

    public static synchronized PrivacyScanMgr.PrivacyFullScanListener getListener(final Context context) {
        // The check runs under the class lock, so concurrent first calls still create only one
        // listener.
        if (listener == null) {
            // The application context of the first caller is captured. Contexts passed in later
            // calls are ignored.
            final Context appContext = context.getApplicationContext();
            listener = new PrivacyScanMgr.PrivacyFullScanListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onReputationReceived(PrivacyReputation reputation, int scannedIndex, int allCount) {
                }

                @Override
                public void onFinish(int stopReason, FullScanStatistics statistics) {
                    // The scan service is stopped for every stop reason, and the statistics are
                    // not used.
                    ApplicationProtectScanService.stopScanService(appContext);
                }
            };
        }
        return listener;
    }
}
