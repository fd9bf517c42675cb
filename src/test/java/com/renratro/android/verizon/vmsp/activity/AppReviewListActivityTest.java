package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.receiver.PrivacyScanAlarm;
import com.renratro.android.verizon.vmsp.service.ApplicationProtectScanService;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.cloudscan.mc20.CloudScanClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.LocalHttpServer;
import servers.ReputationRecords;

@RunWith(RobolectricTestRunner.class)
public class AppReviewListActivityTest
{
    /**
     * The scheduled privacy scan rates an installed app high risk and notable; the review list
     * shows it, a tap opens its privacy details, and trusting it there takes it off the list.
     */
    @Test
    public void theReviewListShowsTheRiskyAppFoundByThePrivacyScan() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ((VerizonAppPrefs) AppSettings.getInstance(app)).setSetupComplete(true);
        com.zenrivio.android.framework.Framework.getInstance(app).waitUntilInitialized();
        shadowOf(Looper.getMainLooper()).idle();
        AppPrivacyMgr.getInstance(app).setEnable(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.risky";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Risky Game";
        shadowOf(app.getPackageManager()).installPackage(info);
        ReputationRecords records = new ReputationRecords();
        records.put("com.example.risky", 4, -1, null);
        records.markNotable("com.example.risky");
        try (LocalHttpServer server = new LocalHttpServer(null, records))
        {
            CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
            config.url = server.url("aa");
            CloudScanClient.getInstance(app).getSession().setServerConfig(config);
            scanFromTheAlarm(app);
        }

        AppReviewListActivity list = Robolectric.buildActivity(AppReviewListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.privacy_app_review_items);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Risky Game", ((TextView) row.findViewById(R.id.appreview_app_name)).getText().toString());
        assertFalse(list.findViewById(R.id.trust_app).isEnabled());

        row.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(AppPrivacyDetailsActivity.class.getName(), open.getComponent().getClassName());
        AppPrivacyDetailsActivity details = Robolectric.buildActivity(AppPrivacyDetailsActivity.class, open).setup().get();
        assertEquals("Risky Game", ((TextView) details.findViewById(R.id.Privacy_app_details_app_name)).getText().toString());
        assertEquals(app.getString(R.string.appreview_risk_high),
                ((TextView) details.findViewById(R.id.Privacy_app_details_risk_level)).getText().toString());
        View trust = details.findViewById(R.id.Privacy_app_details_trust_app);
        assertEquals(View.VISIBLE, trust.getVisibility());
        trust.performClick();
        assertTrue(details.isFinishing());

        list = Robolectric.buildActivity(AppReviewListActivity.class).setup().get();
        assertEquals(0, ((ListView) list.findViewById(R.id.privacy_app_review_items)).getAdapter().getCount());
    }

    /** Sends the privacy scan alarm and runs the scan service until its scan ends. */
    private static void scanFromTheAlarm(Application app) throws Exception
    {
        Robolectric.buildService(ApplicationProtectScanService.class, PrivacyScanAlarm.send(app)).create().startCommand(0, 1);
        assertNotNull(PrivacyScanAlarm.awaitStop(app));
    }
}
