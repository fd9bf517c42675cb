/*
 * Checks that the Wi-Fi security main screen shows its description card until an action on a
 * network is recorded, and shows it again once that record is removed. Records go through the
 * recorder singleton, and the looper is idled after each change so the fragment's update is seen.
 */
package com.zenrivio.android.mmssuite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.wifi.ui.WifiActionRecorder;
import com.zenrivio.wifi.util.WifiActionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiSecurityMainFragmentTest {

    @Test
    public void theDescriptionCardShowsUntilAChoiceOnANetworkIsRecorded() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WiFiSecurityMainFragment main = new WiFiSecurityMainFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, main).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Visible at first, since no action has been recorded for any network yet.
        View card = main.getView().findViewById(com.zenrivio.sa.resources.R.id.ll_wifi_desc);
        assertEquals(View.VISIBLE, card.getVisibility());

        WifiActionRecord blocked = new WifiActionRecord();
        blocked.ssid = "CafeNet";
        blocked.bssid = "00:11:22:33:44:55";
        blocked.action = 1;
        WifiActionRecorder.getInstance(activity).save(blocked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, card.getVisibility());

        // Removing records by the saved SSID brings the card back.
        WifiActionRecorder.getInstance(activity).removeRecords(java.util.Collections.singletonList("CafeNet"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.getVisibility());
    }
}
