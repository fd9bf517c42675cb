package com.renratro.android.pss.report.battery.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.renratro.android.psscore.persistence.PersistenceService;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BatterySamplingTest
{
    /** A sampling alarm reads the battery; the sample is aggregated into a battery status report kept for sending. */
    @Test
    public void sampleBecomesAKeptBatteryReport()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80));
        new BatterySamplingBroadcastReceiver().onReceive(app, new Intent(app, BatterySamplingBroadcastReceiver.class));
        Intent sampling = StartedServices.next(app, BatterySamplingService.class);
        assertNotNull(sampling);
        Robolectric.buildIntentService(BatterySamplingService.class, sampling).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        Intent aggregate = StartedServices.next(app, BatterySamplesAggregatorService.class);
        assertEquals(40, aggregate.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        Robolectric.buildIntentService(BatterySamplesAggregatorService.class, aggregate).create().handleIntent();

        File[] kept = new File(app.getDir(PersistenceService.PERSISTENCE_DIR, Context.MODE_PRIVATE), "reports").listFiles();
        assertTrue(kept != null && kept.length == 1 && kept[0].getName().startsWith("BatteryStatusReport_"));
    }
}
