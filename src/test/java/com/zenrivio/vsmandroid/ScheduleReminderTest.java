package com.zenrivio.vsmandroid;

import android.content.Context;

import app.manager.impl.McsUpdateManagerImpl;
import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.vsm.storage.PrefsReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import servers.LocalHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScheduleReminderTest {

    private static void fire(Context ctx, com.zenrivio.schedule.ScheduleReminder reminder) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        reminder.onFire(ctx, 1, new ScheduleCallback() {
            public void onFinish() {
                done.countDown();
            }

            public void onPostpone(long delay) {
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    @Test
    public void scheduledUpdateThenScheduledScanRecordTheInfectedApp() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        File dat = ScanFixture.datFile(ctx, "200", ScanFixture.BAD_DEX, "Android/Stealer");
        try (LocalHttpServer server = new LocalHttpServer(dat.getParentFile(), null)) {
            PrefsReader.getInstance(ctx).transaction().putString("mcs.uv_dat_url", server.url(dat.getName())).commit();
            fire(ctx, new ScheduleUpdateReminder());
        }
        assertTrue(McsUpdateManagerImpl.getInstance(ctx).getDATVersion().startsWith("200."));

        fire(ctx, new ScheduleScanReminder());
        assertEquals("Android/Stealer", ThreatManagerImpl.getInstance(ctx).getThreat("app://com.example.bad").getName());
    }
}
