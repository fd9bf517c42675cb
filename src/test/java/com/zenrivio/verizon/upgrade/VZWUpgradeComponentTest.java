package com.zenrivio.verizon.upgrade;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.oobe.storage.OobeStorage;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.verizon.notifications.MigrationListener;
import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.zenrivio.verizon.settings.VerizonSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VZWUpgradeComponentTest {

    @Test
    public void anUpgradeTellsTheListenersOnceAndALateOneOnRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        // a rejected EULA, a running grace period, a pending out-of-box registration
        VerizonSettings.getInstance(app).setEulaTime(System.currentTimeMillis());
        ((GracePeriodConfig) new ConfigStorage(app).getStorage(GracePeriodConfig.NAME)).edit()
                .putBoolean("grace_period_started", true).commit();
        OobeStorage oobe = OobeStorage.getInstance(app);
        oobe.edit().putBoolean("oobe_pending", true).putString("suw.msisdn", "15551234567").commit();
        TaskScheduler scheduler = new TaskScheduler(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        for (int i = 0; i < 1200 && !(oobe.contains("oobe_result") && JobScheduler2.findWork(app, "1000")
                && scheduler.getSchedule("mfe.verizon.upgrade.grace.check") != null
                && scheduler.getSchedule("mfe.verizon.upgrade.grace.eula.29") != null
                && jobs.getPendingJob(VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId()) != null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(jobs.getPendingJob(VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId()));
        assertNotNull(scheduler.getSchedule("mfe.verizon.upgrade.grace.check"));
        assertNotNull(scheduler.getSchedule("mfe.verizon.upgrade.grace.eula.29"));
        assertTrue(oobe.contains("oobe_result"));
        assertTrue(JobScheduler2.findWork(app, "1000"));

        // a listener registered after the upgrade was told is told at once
        scheduler.cancel("mfe.verizon.upgrade.grace.eula.29");
        assertNull(scheduler.getSchedule("mfe.verizon.upgrade.grace.eula.29"));
        UpgradeListenerRegistry.getInstance(app).register(new MigrationListener(app));
        assertNotNull(scheduler.getSchedule("mfe.verizon.upgrade.grace.eula.29"));
    }
}
