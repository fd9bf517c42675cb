/*
 * Checks that a connectivity broadcast on a set-up device with an active Wi-Fi network posts one
 * Wi-Fi protection notification and moves the next prompt time a week ahead, so a second broadcast
 * right after posts nothing.
 */
package com.renratro.android.verizon.vmsp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest
{
    /** With Wi-Fi protection off, joining a Wi-Fi network offers it once, then not again for a week. */
    @Test
    public void offersWifiProtectionOnceAWeek()
    {
        Application app = RuntimeEnvironment.getApplication();
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(app);
        prefs.setSetupComplete(true);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The broadcast carries no extras, so the Wi-Fi state comes only from this active network
        // info.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        long before = System.currentTimeMillis();
        connectivityChanged(app);
        assertEquals(1, shadowOf(notifications).size());
        // 604800000 ms is 7 × 86,400,000 ms, one week after the time taken before the broadcast.
        assertTrue(prefs.getNextWifiPromptTime() >= before + 604800000L);

        // Clearing the first notification makes a count of 0 prove that the second broadcast
        // posted nothing new.
        notifications.cancelAll();
        connectivityChanged(app);
        assertEquals(0, shadowOf(notifications).size());
    }

    private static void connectivityChanged(Application app)
    {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
