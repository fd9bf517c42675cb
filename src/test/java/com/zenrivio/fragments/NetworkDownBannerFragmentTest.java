/*
 * Checks that the dashboard's network-down banner shows while there is no active network and hides
 * when Wi-Fi comes back and a connectivity broadcast is sent. Onboarding is marked shown and
 * complete so the dashboard itself is displayed. The shadow connectivity manager's active network
 * info stands for the device's network state.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkDownBannerFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dashboardShowsTheBannerWhileOfflineAndHidesItWhenTheNetworkComesBack() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline when the dashboard is built.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Drains the main looper so the banner's first state is settled before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        NetworkDownBannerFragment banner = (NetworkDownBannerFragment)
                dashboard.getSupportFragmentManager().findFragmentById(R.id.network_down_banner);
        assertFalse(banner.isHidden());

        // A connected Wi-Fi network is set as active.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow state alone notifies no one, so the connectivity broadcast is sent
        // for the banner to recheck. The looper is then drained so the receiver runs.
        dashboard.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.isHidden());
    }
}
