package com.renratro.android.pss.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renratro.android.psscore.communication.DefaultDramelinUriCreator;
import com.renratro.android.psscore.persistence.PersistToDiskTaskHandler;
import com.renratro.android.psscore.persistence.PersisterSettings;
import com.renratro.android.pss.service.DiskPersistedTasksRunnerService;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;
import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ReportSendingSchedulerBroadcastReceiverTest
{
    /** At the sending time, the reports kept on disk go to the support data service. */
    @Test
    public void keptReportsAreSentAtTheSendingTime() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return "SendPersistedReportsInterval".equals(key) ? "60" : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        try (AccountServer server = AccountServer.start())
        {
            ServiceFactory.getInstance().register(ConfigurationUris.class,
                    DefaultDramelinUriCreator.create(server.getUrl() + "/%s", server.getUrl() + "/%s", server.getUrl()));
            HashMap<String, Object> report = new HashMap<String, Object>();
            report.put("batteryLevel", 42);
            new PersistToDiskTaskHandler<Object>(app, "reports", PersisterSettings.Default, false).handle(Collections.<Object>singletonList(report));

            shadowOf(app).clearStartedServices();
            new ReportSendingSchedulerBroadcastReceiver().onReceive(app, new Intent(app, ReportSendingSchedulerBroadcastReceiver.class));
            Intent runner = StartedServices.next(app, DiskPersistedTasksRunnerService.class);
            assertNotNull(runner);
            Robolectric.buildIntentService(DiskPersistedTasksRunnerService.class, runner).handleIntent();

            assertEquals(1, server.getRequests().size());
            assertTrue(server.getRequests().get(0).path.endsWith("/batch"));
            assertTrue(server.getRequests().get(0).body.contains("\"batteryLevel\":42"));
        }
    }
}
