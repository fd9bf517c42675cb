package com.zenrivio.verizon.license;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartnerComponentTest {

    @Test
    public void trialLicenceSchedulesThePostTrialNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        int id = VZWSAndroidJob.HANDLE_POST_TRIAL_EXPIRY_NOTIFICATION.getId();

        // A trial licence reaches the framework's PartnerComponent through the licence listeners.
        ConfigManager.getInstance(app).setLicenseInfo(1, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), true);
        for (int i = 0; i < 600 && jobs.getPendingJob(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNotNull(jobs.getPendingJob(id));
    }
}
