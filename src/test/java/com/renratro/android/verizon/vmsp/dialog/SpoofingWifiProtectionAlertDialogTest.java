/*
 * Robolectric test that builds the spoofed Wi-Fi alert with a network name extra and checks that
 * the message contains that name. It then presses reconnect and expects the Wi-Fi picker action to
 * start and the alert to finish.
 */
package com.renratro.android.verizon.vmsp.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpoofingWifiProtectionAlertDialogTest
{
    /** The alert names the spoofed network and offers the network picker, closing itself. */
    @Test
    public void namesTheNetworkAndOpensThePicker()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The extra key is written exactly as it stands; the name check below fails if the alert
        // does not read this key.
        SpoofingWifiProtectionAlertDialog alert = Robolectric.buildActivity(SpoofingWifiProtectionAlertDialog.class,
                new Intent().putExtra("spoofede_wifi", "CafeNet")).setup().get();
        assertTrue(((TextView) alert.findViewById(R.id.spoofing_alert_Message)).getText().toString().contains("CafeNet"));
        alert.findViewById(R.id.spoofing_reconnect).performClick();
        // The picker is matched by its action string, because no component is expected on the
        // started intent.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(alert.isFinishing());
    }
}
