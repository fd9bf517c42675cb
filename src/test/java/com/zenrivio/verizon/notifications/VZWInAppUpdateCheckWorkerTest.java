/*
 * Checks that an update check posts a notification only when AppUpdateManager's static
 * availability says an update exists. The notification's tap intent must open VZWSplashActivity
 * with the in-app-upgrade-clicked action, and the shown count must reach 1. The @After method puts
 * availability back to not available.
 */
package com.zenrivio.verizon.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VZWInAppUpdateCheckWorkerTest {

    @After
    public void noUpdate() {
        // The availability is static, so it is reset after each test.
        AppUpdateManager.setAvailability(UpdateAvailability.UPDATE_NOT_AVAILABLE);
    }

    @Test
    public void anAvailableUpdateIsAnnouncedAndItsTapOpensTheSplash() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        VZWInAppUpdateCheckWorker.checkForUpdate(app);
        // With the default availability, the check posts nothing.
        assertEquals(0, shadowOf(nm).size());

        AppUpdateManager.setAvailability(UpdateAvailability.UPDATE_AVAILABLE);
        VZWInAppUpdateCheckWorker.checkForUpdate(app);
        // size counts notifications currently posted, so exactly one update notification must
        // exist.
        assertEquals(1, shadowOf(nm).size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // getSavedIntent returns the intent the PendingIntent was built from, so the intent's
        // target and action can be checked.
        android.content.Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(VZWSplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(QuaveVexIntents.IN_APP_UPGRADE_NOTIFICATION_CLICKED.toString(), tap.getAction());
        // Only the second check posted a notification, so the shown count is 1.
        assertEquals(1, VerizonSettings.getInstance(app).getInAppUpdateNotificationShownCount());
    }
}
