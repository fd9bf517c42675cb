package com.ixsarix.core.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.android.framework.AppFramework;
import com.ixsarix.core.services.FilteringAndMonitoringService;
import com.ixsarix.utils.CommonPhoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The uninstall watch: with the screen watch on (device admin), the screen coming on starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class UninstallWatchTest {

    @Test
    public void theScreenComingOnStartsTheUninstallWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        CommonPhoneUtils.registerScreenReceiver(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        boolean started = false;
        for (int i = 0; i < 3000 && !started; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent start; !started && (start = shadowOf(app).getNextStartedService()) != null; ) {
                started = start.getComponent() != null
                        && FilteringAndMonitoringService.class.getName().equals(start.getComponent().getClassName());
            }
            Thread.sleep(20);
        }
        assertTrue(started);
    }
}
