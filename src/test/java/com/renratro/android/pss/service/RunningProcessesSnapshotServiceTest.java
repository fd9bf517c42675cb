package com.renratro.android.pss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.psscore.communication.DefaultDramelinUriCreator;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.util.uri.ConfigurationUris;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RunningProcessesSnapshotServiceTest
{
    /** Two CPU snapshots a second apart and a memory snapshot of the running processes go out as one report. */
    @Test
    public void snapshotsAreSentAsOneReport() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (AccountServer server = AccountServer.start())
        {
            ServiceFactory.getInstance().register(ConfigurationUris.class,
                    DefaultDramelinUriCreator.create(server.getUrl() + "/%s", server.getUrl() + "/%s", server.getUrl()));
            RunningProcessesSnapshotService.start(app);
            Intent start = StartedServices.next(app, RunningProcessesSnapshotService.class);
            RunningProcessesSnapshotService service = Robolectric.buildService(RunningProcessesSnapshotService.class, start).create().get();
            service.onHandleIntent(start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(server.getRequests().isEmpty());
            for (int i = 0; i < 1200 && server.getRequests().isEmpty(); i++)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                Thread.sleep(50);
            }
            AccountServer.Request sent = server.getRequests().get(0);
            assertEquals("/batch/api/v1/devices/" + ActionCounter.getDeviceIdentifier(app) + "/batch", sent.path);
            assertTrue(sent.body, sent.body.contains("\"CpuSnapshots\":[{\"Processes\":[{") && sent.body.contains("\"ResidentSetSize\"")
                    && sent.body.contains("\"ProcessName\":\"" + app.getPackageName() + "\""));
        }
    }
}
