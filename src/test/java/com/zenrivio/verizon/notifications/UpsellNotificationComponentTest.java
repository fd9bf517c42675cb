/*
 * Follows the upsell notification chain through job ids, which JobScheduler2 looks up by their
 * string form. Initializing the framework on a non-activated app schedules job 258. Running 258
 * shows notification 258 with the first non-activated title and schedules 259. After activation,
 * grace-period enablement and a type-2 subscription, onLicenseChanged cancels 258 and schedules
 * 261.
 */
package com.zenrivio.verizon.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.verizon.upgrade.GracePeriodConfig;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpsellNotificationComponentTest {

    @Test
    public void notActivatedSchedulesTheUpsellChainAndASubscriberGetsTheMonthlyOne() {
        Application app = RuntimeEnvironment.getApplication();
        // Initializes the app framework. For a non-activated app, this alone must schedule job
        // 258.
        AppFramework.getInstance(app).ensureInitialized();
        // started by the framework: not activated, so the first upsell job waits
        assertTrue(JobScheduler2.findWork(app, "258"));

        UpsellNotificationComponent component = new UpsellNotificationComponent(app, null);
        // Triggers the job directly rather than through the scheduler.
        component.handleJobTrigger(258);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 258, the same number as the job.
        Notification shown = shadowOf(nm).getNotification(258);
        assertEquals(app.getString(com.quavevex.suite.R.string.non_active_alternate_first_title),
                shadowOf(shown).getContentTitle().toString());
        // Handling 258 must queue the next job in the chain, 259.
        assertTrue(JobScheduler2.findWork(app, "259"));

        // activated with both EULAs and a type-2 subscription: the not-activated chain stops and
        // the monthly one starts
        app.getSharedPreferences("registration", 0).edit().putBoolean("activated", true).commit();
        GracePeriodConfig.setEnabled(app, true);
        // Sets the subscription: type 2, then 30. The third and fourth arguments are times one
        // second ahead of, and equal to, the current clock.
        ConfigManager.getInstance(app).setSubscriptionInfo(2, 30, System.currentTimeMillis() + 1000, System.currentTimeMillis(), false);
        component.onLicenseChanged();
        assertFalse(JobScheduler2.findWork(app, "258"));
        assertTrue(JobScheduler2.findWork(app, "261"));
    }
}
