/*
 * Sends real broadcasts with a boolean "status" extra to the root-detection receiver, then checks
 * the rooted flag in the shared preferences and the notifications posted. Before setup is marked
 * complete, a rooted status changes nothing. After setup, a rooted status sets the flag and posts
 * one notification with a fixed title. A later not-rooted status clears the flag but adds no
 * notification, so the count stays at one.
 */
package com.renratro.android.verizon.vmsp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerizonRootDetectionReceiverTest
{
    /** A root status is ignored before setup; after it, becoming rooted is kept and notified once. */
    @Test
    public void keepsAndNotifiesARootedDevice()
    {
        Application app = RuntimeEnvironment.getApplication();
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        send(app, true);
        assertFalse(prefs.isRooted());

        prefs.setSetupComplete(true);
        send(app, true);
        assertTrue(prefs.isRooted());
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("This device is rooted: its security is at risk",
                shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle());

        send(app, false);
        assertFalse(prefs.isRooted());
        assertEquals(1, shadowOf(notifications).size());
    }

    private static void send(Application app, boolean rooted)
    {
        // The explicit intent names the receiver class so only it gets the broadcast. Idling the
        // main looper afterwards delivers the broadcast before the caller asserts.
        app.sendBroadcast(new Intent().setClass(app, VerizonRootDetectionReceiver.class).putExtra("status", rooted));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
