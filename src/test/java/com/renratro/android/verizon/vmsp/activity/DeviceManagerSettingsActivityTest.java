/*
 * Checks both halves of device-admin activation. The settings screen's button starts the system's
 * add-admin request naming the program's receiver. That receiver's enabled callback then stores
 * admin_active in app_settings. The callback is called directly, since nothing grants the request
 * in the test.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.receiver.DeviceManagerSettingsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerSettingsActivityTest
{
    /** Activate asks the system to make the program's receiver a device administrator; enabling it is recorded. */
    @Test
    public void activationAsksForTheProgramsReceiverAndRecordsIt()
    {
        Application app = RuntimeEnvironment.getApplication();
        DeviceManagerSettingsActivity screen = Robolectric.buildActivity(DeviceManagerSettingsActivity.class).setup().get();
        screen.findViewById(R.id.create_device_admin_settings).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The admin extra carries the receiver's ComponentName, and only its class name is
        // compared.
        ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(DeviceManagerSettingsReceiver.class.getName(), admin.getClassName());

        // onEnabled is called directly with the enabled action, as the system would call it after
        // the user agrees.
        new DeviceManagerSettingsReceiver().onEnabled(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // The default is false, so this passes only if the callback wrote true.
        assertTrue(app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("admin_active", false));
    }
}
