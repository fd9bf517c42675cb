/*
 * Checks that the manage-space reset button clears stored app data but keeps the VPN permission
 * timestamp. With the EULA accepted and 1234 stored, a click leaves the EULA unaccepted, the
 * timestamp still 1234 and the screen finishing.
 */
package com.zenrivio.activities;

import android.content.Context;

import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VZWManageSpaceActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resetClearsTheAppDataButKeepsWhenTheVpnPermissionWasShown() {
        RegistrationStorage.getInstance(context).setEulaAccepted(true);
        // A distinct nonzero value shows that the timestamp survived the reset and was not set
        // back to a default.
        VpnStorage.getInstance(context).setPermissionShownBefore(1234L);

        VZWManageSpaceActivity screen = Robolectric.buildActivity(VZWManageSpaceActivity.class).setup().get();
        screen.findViewById(R.id.ButtonReset).performClick();

        // The EULA flag going back to false is the evidence that the app data was cleared.
        assertFalse(RegistrationStorage.getInstance(context).isEulaAccepted());
        assertEquals(1234L, VpnStorage.getInstance(context).getPermissionShownBefore());
        assertTrue(screen.isFinishing());
    }
}
