/*
 * Robolectric test of the permission education screen. It grants only the contacts permissions,
 * presses continue and checks which permissions the activity requested. Then it presses later and
 * expects the screen to close.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionEducationActivityTest
{
    /** Continue asks for each missing permission group once, in the order SMS, contacts, storage, location. */
    @Test
    public void continueRequestsTheMissingPermissions()
    {
        PermissionEducationActivity activity = Robolectric.buildActivity(PermissionEducationActivity.class).setup().get();
        // Granting both contacts permissions beforehand is what drops contacts from the expected
        // request, so the array below lists only the three other groups.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        activity.findViewById(R.id.button_continue).performClick();
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Later is pressed while the recorded request has had no answer, and must still finish the
        // activity.
        activity.findViewById(R.id.button_later).performClick();
        assertTrue(activity.isFinishing());
    }
}
