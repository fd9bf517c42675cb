package com.renratro.android.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.enums.AutoSyncBatteryLevel;
import com.renratro.android.util.enums.AutoSyncConnectionTypes;
import com.renratro.android.util.enums.AutoSyncFileTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartSyncServiceTest
{
    /** A contact waits: a Wi-Fi-only backup waits for Wi-Fi (10), then for the battery's minimum level (110), then starts. */
    @Test
    public void backupWaitsForWifiThenForTheBattery()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppSettings.getInstance(app).setSetupComplete(true);
        AppSettings2 settings = AppSettings2.getInstance(app);
        settings.setAutoSyncFileTypes(AutoSyncFileTypes.CONTACTS);
        settings.setAutoSyncConnectionTypes(AutoSyncConnectionTypes.WIFI);
        settings.setAutoSyncBatteryLevel(AutoSyncBatteryLevel.TWENTY);
        settings.setPendingContactCount(1);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        battery(app, 5);
        while (shadowOf(app).getNextStartedService() != null)
        {
            // the services the program's start began
        }

        Robolectric.buildService(StartSyncService.class).create().startCommand(0, 1);
        assertEquals(10, settings.getSyncStatus());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildService(StartSyncService.class).create().startCommand(0, 2);
        assertEquals(110, settings.getSyncStatus());
        assertNull(nextBackup(app));

        battery(app, 50);
        Robolectric.buildService(StartSyncService.class).create().startCommand(0, 3);
        assertNotNull(nextBackup(app));
    }

    /** The next backup started, past the services that the program's start may still be starting on a busy machine. */
    private static Intent nextBackup(Application app)
    {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
        {
            if (started.getComponent() != null && SyncBackupService.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        return null;
    }

    private static void battery(Application app, int level)
    {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }
}
