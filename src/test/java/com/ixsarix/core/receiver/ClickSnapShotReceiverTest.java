/*
 * Sends the snapshot broadcast twice, first without licence info and then with it, and looks among
 * the started activities for SnapShotActivity. The front camera feature is reported present
 * throughout, so the licence is the only change between the two sends. The activity that is
 * started must carry CAMERA_FACE 1 and the CommandInitiatorPrefs value 1 copied from the request.
 */
package com.ixsarix.core.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.activities.SnapShotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A snapshot request (wrong unlocks, SK command) opens the front camera, when the licence has
 * camera capture.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickSnapShotReceiverTest {

    @Test
    public void snapshotRequestOpensTheCameraOnlyWithTheFeature() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        // The same request is reused for both broadcasts; setPackage keeps it to the app's own
        // receivers.
        Intent request = new Intent("com.ixsarix.click_snapshot_command").setPackage(app.getPackageName())
                .putExtra("CommandInitiatorPrefs", 1);

        app.sendBroadcast(request);
        // Idling the main looper delivers the broadcast and runs whatever it posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next(app));                                  // no licence, no capture

        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        app.sendBroadcast(request);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = next(app);
        assertEquals(SnapShotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("CAMERA_FACE", -1));
        assertEquals(1, started.getIntExtra("CommandInitiatorPrefs", 0));
    }

    /**
     * Drains started activities in order and returns the first one for SnapShotActivity, or null
     * when there is none; intents without a component are skipped. Intents it passes over are
     * consumed, so each call picks up where the last one stopped.
     */
    private static Intent next(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && SnapShotActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
