package com.renratro.android.common.ui.v1.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.stub.AccountServer;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest
{
    /** After an upgrade of a registered device, the upgrade is reported to the account server once. */
    @Test
    public void anUpgradeIsReportedToTheAccountServerOnce() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (AccountServer server = AccountServer.start())
        {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                    .putString("persistent_server_url", server.getUrl()).putString("account_identifier", "acct-1").commit();
            shadowOf(app).clearStartedServices();
            new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            Intent upgrade = StartedServices.next(app, UpgradeService.class);
            Robolectric.buildIntentService(UpgradeService.class, upgrade).handleIntent();
            Robolectric.buildIntentService(UpgradeService.class, upgrade).handleIntent();

            long reports = server.getRequests().stream().filter(r -> r.path.equals("/core/api/v1/upgrade")).count();
            assertEquals(1, reports);
            assertTrue(server.getRequests().stream().anyMatch(r -> r.path.equals("/core/api/v1/upgrade") && r.body.contains("acct-1")));
        }
    }
}
