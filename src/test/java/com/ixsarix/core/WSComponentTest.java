/*
 * Checks what the app start schedules for the anti-theft component, and how a licence update sets
 * the found-device share threshold. Once the framework finishes initializing, WorkManager must
 * hold one subscription-check job and no heartbeat job. Running the "ws" component's initialize
 * again on an activated device must enqueue the heartbeat. Then a threshold of 2 written to the
 * "ws.cfg" preferences, followed by a licence update, must leave the share disabled after the
 * first trigger and enabled after the second.
 */
package com.ixsarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenrivio.android.component.Component;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The anti-theft component ("ws") runs from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class WSComponentTest {

    @Test
    public void theStartSchedulesTheChecksAndALicenceSetsTheFoundDeviceShareThreshold() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        WorkManager work = WorkManager.getInstance(app);
        // Unique work names are "job-" plus the job's id; exactly one entry must exist for the
        // subscription check.
        assertEquals(1, work.getWorkInfosForUniqueWork("job-" + QuaveVexJob.CHECK_SUBSCRIPTION.getId()).get().size());
        String heartbeat = "job-" + QuaveVexJob.START_HEART_BEAT.getId();
        assertTrue(work.getWorkInfosForUniqueWork(heartbeat).get().isEmpty());

        // an activated device's start: the heartbeat is due
        DataStorage.getInstance(app).setActivated(true);
        ((Component) AppFramework.getInstance(app).getComponent("ws")).initialize();
        List<WorkInfo> beats = work.getWorkInfosForUniqueWork(heartbeat).get();
        assertEquals(WorkInfo.State.ENQUEUED, beats.get(0).getState());

        // commit writes synchronously, so the threshold is in place before the licence update
        // runs.
        app.getSharedPreferences("ws.cfg", 0).edit().putInt("device_found_share_threshold", 2).commit();
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), true);
        // Runs any main-looper work queued by the licence update before the share is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShareManager share = ShareManager.getInstance(app);
        share.triggerShare("device_found_share");
        // With a threshold of 2, the first trigger leaves the share disabled and the second
        // enables it.
        assertFalse(share.isShareEnabled("device_found_share"));
        share.triggerShare("device_found_share");
        assertTrue(share.isShareEnabled("device_found_share"));
    }
}
