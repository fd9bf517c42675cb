package com.renratro.android.verizon.vmsp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.service.ApplicationProtectScanService;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.cloudscan.mc20.CloudScanClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import servers.LocalHttpServer;
import servers.ReputationRecords;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest
{
    /**
     * The scheduled privacy scan alarm on a set-up device starts the privacy scan service; with
     * app privacy on, the scan rates the installed apps through the cloud, its end stops the
     * service, which keeps the count of risky apps; with app privacy off the scan cannot start.
     */
    @Test
    public void thePrivacyScanAlarmScansTheAppsAndKeepsTheRiskyCount() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        VerizonAppPrefs prefs = (VerizonAppPrefs) AppSettings.getInstance(app);
        prefs.setSetupComplete(true);
        com.zenrivio.android.framework.Framework.getInstance(app).waitUntilInitialized();
        shadowOf(Looper.getMainLooper()).idle();

        // App privacy off: the service cannot start a scan, says so and stops.
        ServiceController<ApplicationProtectScanService> off = Robolectric.buildService(
                ApplicationProtectScanService.class, PrivacyScanAlarm.send(app)).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.error_starting_app_alert_scan), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(off.get()).isStoppedBySelf());

        AppPrivacyMgr.getInstance(app).setEnable(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.risky";
        shadowOf(app.getPackageManager()).installPackage(info);
        ReputationRecords records = new ReputationRecords();
        records.put("com.example.risky", 4, -1, null);
        try (LocalHttpServer server = new LocalHttpServer(null, records))
        {
            CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
            config.url = server.url("aa");
            CloudScanClient.getInstance(app).getSession().setServerConfig(config);

            Intent start = PrivacyScanAlarm.send(app);
            assertEquals(2, start.getIntExtra("com.renratro.android.verizon.vms.scan_type", 0));
            ServiceController<ApplicationProtectScanService> scan = Robolectric.buildService(
                    ApplicationProtectScanService.class, start).create().startCommand(0, 1);

            Intent stop = PrivacyScanAlarm.awaitStop(app);
            assertNotNull(stop);
            assertTrue(records.getLookups() > 0);
            scan.withIntent(stop).startCommand(0, 2);
            assertTrue(shadowOf(scan.get()).isStoppedBySelf());
        }
        assertEquals(1, app.getSharedPreferences("app_settings", 0).getInt("risk_alerts", -1));
    }
}
