/*
 * Sends boot-completed and SIM-state-changed broadcasts to the app's own package, lets the main
 * looper deliver them, and then reads the JobScheduler for the jobs the receiver queued. It then
 * calls the receiver directly with the EULA-reject action and checks that the job for that action
 * stays unscheduled.
 */
package com.zenrivio.verizon.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.zenrivio.verizon.services.VFWSchedulerService;
import com.zenrivio.verizon.services.VZWSAndroidJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VZWSystemIntentReceiverTest {

    @Test
    public void bootAndSimChangeBecomeSchedulerJobsAndOtherActionsAreIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler js = app.getSystemService(JobScheduler.class);

        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").setPackage(app.getPackageName()));
        // Broadcasts are delivered on the main looper, so without idling it onReceive has not run
        // and neither job would be pending yet.
        ShadowLooper.idleMainLooper();

        JobInfo boot = js.getPendingJob(VZWSAndroidJob.HANDLE_SYS_BOOT_COMPLETED.getId());
        assertNotNull(boot);
        // The boot job must be bound to VFWSchedulerService, since that service runs the scheduled
        // work.
        assertEquals(VFWSchedulerService.class.getName(), boot.getService().getClassName());
        assertNotNull(js.getPendingJob(VZWSAndroidJob.HANDLE_ACTION_SIM_STATE_CHANGED.getId()));

        // a known action that this receiver leaves alone
        new VZWSystemIntentReceiver().onReceive(app, new Intent("com.ixsarix.eula_reject_notification"));
        // onReceive is called directly here, so it has finished before this check and no looper
        // idling is needed.
        assertNull(js.getPendingJob(VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId()));
    }
}
