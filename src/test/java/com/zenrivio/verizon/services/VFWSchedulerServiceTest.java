package com.zenrivio.verizon.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import com.zenrivio.verizon.settings.VerizonSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class VFWSchedulerServiceTest {

    /** The system hands a job its parameters; here they are made through the hidden constructor. */
    private static JobParameters params(int jobId) throws Exception {
        Constructor<?> c = null;
        for (Constructor<?> each : JobParameters.class.getDeclaredConstructors()) {
            if (c == null || each.getParameterCount() > c.getParameterCount()) {
                c = each;
            }
        }
        Object[] args = new Object[c.getParameterCount()];
        Class<?>[] types = c.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) {
                args[i] = 0;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = new PersistableBundle();
            }
        }
        c.setAccessible(true);
        JobParameters params = (JobParameters) c.newInstance(args);
        ReflectionHelpers.setField(params, "jobId", jobId);
        return params;
    }

    @Test
    public void aRejectedEulaIsRemindedAfterBootAndByItsOwnJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VerizonSettings.getInstance(app).setEulaTime(System.currentTimeMillis());
        VFWSchedulerService service = Robolectric.buildService(VFWSchedulerService.class).create().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        JobScheduler js = app.getSystemService(JobScheduler.class);

        JobParameters boot = params(VZWSAndroidJob.HANDLE_SYS_BOOT_COMPLETED.getId());
        assertEquals(VZWSAndroidJob.HANDLE_SYS_BOOT_COMPLETED.getId(), boot.getJobId());
        service.onStartJob(boot);
        for (int i = 0; i < 600 && js.getPendingJob(VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId()) == null; i++) {
            Thread.sleep(100);
        }
        int reminder = VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId();
        // after a boot the reminder is only scheduled again
        assertNull(shadowOf(nm).getNotification(reminder));
        assertNotNull(js.getPendingJob(VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId()));

        service.onStartJob(params(VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId()));
        for (int i = 0; i < 600 && shadowOf(nm).getNotification(reminder) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(shadowOf(nm).getNotification(reminder));
    }
}
