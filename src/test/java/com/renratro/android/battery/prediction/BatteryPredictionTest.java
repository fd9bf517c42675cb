package com.renratro.android.battery.prediction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.renratro.android.battery.prediction.model.BatteryPredictionData;
import com.renratro.android.battery.prediction.model.BatterySnapshot;
import com.renratro.android.battery.prediction.service.BatteryChangedService;
import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;
import com.zenrivio.testing.StartedServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryPredictionTest
{
    /** The configuration set here is not left to the tests that follow. */
    @After
    public void forgetConfiguration()
    {
        ConfigurationManager.getInstance().clearProviders();
    }

    /**
     * With snapshots on, unplugging starts a snapshot; a level that drops is kept with the time
     * left at that drain rate, an unchanged one is not kept again; a time set by hand clears them.
     */
    @Test
    public void drainingBatteryGivesATimeLeft() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return key.equals("BatteryChangedService_enabled") ? Boolean.TRUE : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent snapshot = StartedServices.next(app, BatteryChangedService.class);
        assertNotNull(snapshot);

        long start = System.currentTimeMillis();
        snapshotAt(app, snapshot, 80);
        Thread.sleep(20);
        snapshotAt(app, snapshot, 80);
        assertEquals(1, BatteryPredictionRepository.get(app).getData().getNumberOfSnapshots());
        Thread.sleep(200);
        snapshotAt(app, snapshot, 79);
        long elapsed = System.currentTimeMillis() - start;

        BatteryPredictionData data = BatteryPredictionRepository.get(app).getData();
        assertEquals(2, data.getNumberOfSnapshots());
        BatterySnapshot last = data.getLastSnapshot();
        assertEquals(0.79, last.getBatteryPercent().doubleValue(), 1e-9);
        // One percent went in the time between the two kept snapshots: 79 more such steps are left.
        assertTrue(last.getPrediction() + " ms", last.getPrediction() > 79 * 200 && last.getPrediction() <= 79 * elapsed);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, BatteryPredictionRepository.get(app).getData().getNumberOfSnapshots());
    }

    private static void snapshotAt(Application app, Intent snapshot, int level)
    {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Robolectric.buildIntentService(BatteryChangedService.class, snapshot).create().handleIntent();
    }
}
