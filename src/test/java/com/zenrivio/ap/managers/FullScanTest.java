package com.zenrivio.ap.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanStats;
import com.zenrivio.AppPrivacy.data.CloudScanStore;
import com.zenrivio.ap.data.APComponent;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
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
public class FullScanTest {

    @After
    public void tearDown() {
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setLicenseInfo(0, 0L, 0L, false);
    }

    @Test
    public void fullScanCountsRiskyAppsAndEndsFinished() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(ctx).setLicenseInfo(1, Long.MAX_VALUE, 1000L, false);
        APComponent component = new APComponent(ctx, null);
        component.initialize();
        ShadowLooper.idleMainLooper();
        // Installed only now, so no cloud but the stand-in below is ever asked about them.
        for (String pkg : new String[] {"com.example.risky", "com.example.fine"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(ctx.getPackageManager()).installPackage(info);
        }

        final List<APScanUtil.ScanStage> stages = new ArrayList<APScanUtil.ScanStage>();
        APScanUtil.ProgressListener listener = new APScanUtil.ProgressListener() {
            @Override
            public void onProgress(APScanUtil.ScanProgress progress) {
                stages.add(progress.getStage());
            }
        };
        AppPrivacyManager.getInstance(ctx).getScanStageMonitor().addListener(listener);

        ReputationRecords records = new ReputationRecords();
        records.put("com.example.risky", 4, -1, null);
        try (LocalHttpServer server = new LocalHttpServer(null, records)) {
            CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
            config.url = server.url("aa");
            assertEquals(1, AppPrivacyManager.getInstance(ctx).getScanMode());
            // The application's own components start beside the test and may point the session
            // back at the configured server while a scan runs: then the scan is run again.
            for (int attempt = 0; attempt < 3 && records.getLookups() == 0; attempt++) {
                stages.clear();
                CloudScanClient.getInstance(ctx).getSession().setServerConfig(config);
                AppPrivacyManager.getInstance(ctx).startFullScan();
                long end = System.currentTimeMillis() + 60000;
                while (!stages.contains(APScanUtil.ScanStage.Finished) && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                    shadowOf(com.zenrivio.android.concurrent.BackgroundExecutor.getHandler().getLooper()).idle();
                }
            }
        }
        assertEquals(APScanUtil.ScanStage.Preparing, stages.get(0));
        assertEquals(APScanUtil.ScanStage.Finished, stages.get(stages.size() - 1));
        CloudScanStats stats = CloudScanStore.getInstance(ctx).getCloudScanInfo(1).getStats();
        assertEquals(1, stats.getHighRiskCount());
        assertEquals(stats.getTotalCount(), stats.getHighRiskCount() + stats.getMediumRiskCount() + stats.getLowRiskCount());
        assertEquals(0, AppPrivacyManager.getInstance(ctx).getScanMode());

        // The managers are process-wide: turn the feature off and drop its data for the next test.
        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        ShadowLooper.idleMainLooper();
        component.reset();
    }
}
