package com.zenrivio.AppPrivacy.cloudscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zenrivio.AppPrivacy.sdk.Constants;
import com.zenrivio.ap.data.APComponent;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import servers.LocalHttpServer;
import servers.ReputationRecords;

@RunWith(RobolectricTestRunner.class)
public class PrivacyScanMgrTest {

    @Test
    public void anOnDemandFullScanReportsEachRatedAppAndEndsWithItsCounts() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(ctx).setLicenseInfo(1, Long.MAX_VALUE, 1000L, false);
        APComponent component = new APComponent(ctx, null);
        component.initialize();
        ShadowLooper.idleMainLooper();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.risky";
        shadowOf(ctx.getPackageManager()).installPackage(info);

        final List<PrivacyReputation> rated = new ArrayList<PrivacyReputation>();
        final int[] finish = {-1};
        final FullScanStatistics[] finalStats = {null};
        PrivacyScanMgr.PrivacyFullScanListener listener = new PrivacyScanMgr.PrivacyFullScanListener() {
            @Override
            public void onStart() {
                rated.clear();
            }

            @Override
            public void onReputationReceived(PrivacyReputation reputation, int scannedIndex, int allCount) {
                rated.add(reputation);
            }

            @Override
            public void onFinish(int stopReason, FullScanStatistics statistics) {
                finish[0] = stopReason;
                finalStats[0] = statistics;
            }
        };
        ReputationRecords records = new ReputationRecords();
        records.put("com.example.risky", 4, -1, null);
        FullScanExecutor executor = null;
        try (LocalHttpServer server = new LocalHttpServer(null, records)) {
            CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
            config.url = server.url("aa");
            // The application's own components may point the session back at the configured
            // server while a scan runs: then the scan is run again.
            for (int attempt = 0; attempt < 3 && records.getLookups() == 0; attempt++) {
                finish[0] = -1;
                CloudScanClient.getInstance(ctx).getSession().setServerConfig(config);
                executor = PrivacyScanMgr.fullScan(ctx, Constants.PRIVACY_SCAN_TYPE_ODS, listener);
                long end = System.currentTimeMillis() + 60000;
                while (finish[0] == -1 && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                    shadowOf(com.zenrivio.android.concurrent.BackgroundExecutor.getHandler().getLooper()).idle();
                }
            }
        }
        assertEquals(0, finish[0]);
        PrivacyReputation risky = null;
        for (PrivacyReputation r : rated) {
            if ("com.example.risky".equals(r.pkgName)) risky = r;
        }
        assertNotNull(risky);
        assertEquals(PrivacyReputation.RATING_HIGH, risky.rating);
        assertEquals(1, finalStats[0].getHighRiskCount());
        assertEquals(1, executor.getCurrentStatistics().getHighRiskCount());
        // Only the on-demand and scheduled scans take full-scan listeners.
        assertTrue(executor.unregisterListener(listener));
        assertFalse(new FullScanExecutor(ctx, Constants.PRIVACY_SCAN_TYPE_OAS).registerListener(listener));

        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        ShadowLooper.idleMainLooper();
        component.reset();
    }
}
