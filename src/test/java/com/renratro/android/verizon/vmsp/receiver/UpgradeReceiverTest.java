/*
 * Checks that the package-replaced broadcast sets the low-battery location setting from the stored
 * enrolment. With feature code "tmp", a "free" status leaves it off and a "premium" status turns
 * it on. Both receiver calls share the same application's settings, so the second run differs from
 * the first only in the changed status.
 */
package com.renratro.android.verizon.vmsp.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.LocateSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest
{
    /** After an upgrade the location is sent on low battery from then on, on a plan with the locate feature only. */
    @Test
    public void anUpgradeTurnsOnTheLowBatteryLocationWithTheLocateFeature()
    {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setString("feature_code", "tmp");
        AppSettings.getInstance(app).setString("enrollment_status", "free");
        // The receiver is called directly on the test thread with no broadcast delivery, so the
        // assertion reads the setting right after onReceive returns.
        new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse(LocateSettings.getInstance(app).isSendLocationOnLowBattery());

        AppSettings.getInstance(app).setString("enrollment_status", "premium");
        new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(LocateSettings.getInstance(app).isSendLocationOnLowBattery());
    }
}
