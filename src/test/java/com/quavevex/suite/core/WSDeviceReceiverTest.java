package com.quavevex.suite.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import com.ixsarix.core.QuaveVexReceiver;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Turning the device admin off asks for the lock, unless the app is being uninstalled; the app's
 * receiver then locks the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class WSDeviceReceiverTest {

    @Test
    public void adminDisabledAsksForTheLockExceptDuringUninstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.LOCK_ON_DA_DISABLE, "true");
        WSDeviceReceiver receiver = new WSDeviceReceiver();

        CommonPhoneUtils.setAppUninstalling(true);
        receiver.handleDisabled(app, new Intent());
        assertEquals(0, lockRequests(app));

        CommonPhoneUtils.setAppUninstalling(false);
        receiver.handleDisabled(app, new Intent());
        assertEquals(1, lockRequests(app));

        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        new QuaveVexReceiver().onReceive(app, new Intent(QuaveVexIntents.DEVICEADMIN_EXECUTE_LOCK.toString()));
        for (int i = 0; i < 1200 && !DataStorage.getInstance(app).isDeviceLocked(); i++) {
            Thread.sleep(50);
        }
        assertTrue(DataStorage.getInstance(app).isDeviceLocked());
    }

    private static int lockRequests(Application app) {
        int n = 0;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("com.zenrivio.DeviceAdmin_execute_lock".equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }
}
