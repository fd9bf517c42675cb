package com.renratro.android.verizon.vmsp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.common.service.SmsAckService;
import com.renratro.android.locate.service.LocationService;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class BatteryLevelLowReceiverTest
{
    /** On a premium plan with the setting on, a low battery starts the locate service, which posts its fix to the server. */
    @Test
    public void sendsTheLocationWhenTheBatteryRunsLow() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (AccountServer server = AccountServer.start())
        {
            prepare(app, server, "premium");

            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = startedService(app, LocationService.class);
            assertNotNull(started);
            assertTrue(started.getBooleanExtra("com.renratro.android.extra.battery.level.invoked", false));

            Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
            ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.5);
            fix.setLongitude(9.25);
            fix.setAccuracy(20f);
            fix.setTime(System.currentTimeMillis());
            long end = System.currentTimeMillis() + 60000;
            while (server.getRequests().isEmpty() && System.currentTimeMillis() < end)
            {
                shadowOf(Looper.getMainLooper()).idle();
                locations.simulateLocation(fix);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }

            AccountServer.Request post = server.getRequests().get(0);
            assertEquals("/core/api/v1/location", post.path);
            assertTrue(post.body, post.body.contains("\"latitude\":\"48.5\""));
            assertTrue(post.body, post.body.contains("\"currentBattery\":30"));
            assertTrue(post.body, post.body.contains("\"locationType\":\"b\""));
            while (startedService(app, SmsAckService.class) == null && System.currentTimeMillis() < end)
            {
                Thread.sleep(100);
            }
            assertNotNull(startedService(app, SmsAckService.class));
            assertEquals(48.5, LocateSettings.getInstance(app).getLastLatitude(), 0.0);
            assertEquals(30, ((VerizonAppPrefs) AppSettings.getInstance(app)).getLowBatteryLevel());
        }
    }

    /** Without the locate feature (a free plan) nothing is located; the battery level is still kept. */
    @Test
    public void sendsNothingWithoutTheLocateFeature() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (AccountServer server = AccountServer.start())
        {
            prepare(app, server, "free");

            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
            shadowOf(Looper.getMainLooper()).idle();

            assertNull(startedService(app, LocationService.class));
            long end = System.currentTimeMillis() + 60000;
            while (((VerizonAppPrefs) AppSettings.getInstance(app)).getLowBatteryLevel() != 30 && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
            }
            assertEquals(30, ((VerizonAppPrefs) AppSettings.getInstance(app)).getLowBatteryLevel());
        }
    }

    private static void prepare(Application app, AccountServer server, String plan)
    {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("persistent_server_url", server.getUrl()).commit();
        ((VerizonAppPrefs) AppSettings.getInstance(app)).setString("feature_code", "tmp");
        ((VerizonAppPrefs) AppSettings.getInstance(app)).setString("enrollment_status", plan);
        LocateSettings.getInstance(app).setSendLocationOnLowBattery(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Intent startedService(Application app, Class<?> service)
    {
        for (Intent intent : shadowOf(app).getAllStartedServices())
        {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName()))
            {
                return intent;
            }
        }
        return null;
    }
}
