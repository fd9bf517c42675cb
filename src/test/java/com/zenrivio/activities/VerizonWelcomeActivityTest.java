/*
 * Covers the welcome screen's EULA acceptance and the reminder shown while the EULA is not
 * accepted. The first test initializes the framework, clicks next and idles the looper. It then
 * checks three records of acceptance: the registration storage, the grace-period config's upgrade
 * flag and a positive acceptance time, with the screen finishing with RESULT_OK. The second test
 * runs the reject notification directly. With a current EULA time it posts under the job's id and
 * leaves that job pending. Once the time is zeroed and notifications are cleared, a second show
 * posts nothing.
 */
package com.zenrivio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VerizonWelcomeActivityTest {

    @Test
    public void acceptingTheEulaStoresItForTheStartAndTheUpgrade() {
        Context app = RuntimeEnvironment.getApplication();
        // The framework is ready before the activity is built, so the screen starts against an
        // initialized framework.
        AppFramework.getInstance(app).ensureInitialized();
        ActivityController<VerizonWelcomeActivity> controller = Robolectric.buildActivity(VerizonWelcomeActivity.class).setup();
        VerizonWelcomeActivity activity = controller.get();
        // Checking the starting state shows that the true reading afterwards comes from the click.
        assertFalse(RegistrationStorage.getInstance(app).isEulaAccepted());
        activity.findViewById(R.id.btn_next).performClick();
        // Idling runs the work the click posted before the assertions below read its results.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(RegistrationStorage.getInstance(app).isEulaAccepted());
        assertTrue(((ConfigFile) new ConfigStorage(app).getStorage("grace.period.cfg")).getBoolean("upgrade_eula_accepted", false));
        assertTrue(VerizonSettings.getInstance(app).getEulaAcceptedTime() > 0);
    }

    @Test
    public void theRejectReminderComesBackUntilTheEulaIsAccepted() {
        Context app = RuntimeEnvironment.getApplication();
        VerizonSettings.getInstance(app).setEulaTime(System.currentTimeMillis());
        JobScheduler js = app.getSystemService(JobScheduler.class);

        // what the reminder's job (VFWSchedulerService) does when it runs
        new com.zenrivio.verizon.notifications.EulaRejectNotification(app, false).show();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification and the reminder job share one id taken from the job enum, so one value
        // checks both of them.
        int reminder = VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId();
        assertNotNull(shadowOf(nm).getNotification(reminder));
        assertTrue(js.getPendingJob(VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId()) != null);

        // accepted: the reminder shows nothing more
        nm.cancelAll();
        VerizonSettings.getInstance(app).setEulaTime(0);
        new com.zenrivio.verizon.notifications.EulaRejectNotification(app, false).show();
        assertNull(shadowOf(nm).getNotification(reminder));
    }
}
