package com.zenrivio.wifi.ui;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.quavevex.suite.R;
import com.zenrivio.fragments.VZWWiFiSecurityTileFragment;
import com.zenrivio.wifi.LocationPermissions;
import com.zenrivio.wifi.config.WifiConfigProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WiFiSecurityTileFragmentTest {

    @Test
    public void tappingTheTileOpensSettingsUntilProtectionIsOnThenTheMainScreen() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        WiFiSecurityTileFragment tile = new WiFiSecurityTileFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tile).commitNow();

        tile.getView().performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName(), settings.getPackage());

        WifiConfigProvider.getInstance(activity).transaction().putBoolean("WiFiprotection", true).commit();
        shadowOf(activity.getApplication()).grantPermissions(LocationPermissions.getPermissions());
        controller.pause().resume();
        tile.getView().performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertNotEquals(settings.getAction(), main.getAction());
        assertEquals(tile.getTargetIntent(activity), main.getAction());
    }

    @Test
    public void hostTileShowsProtectionOnOnlyOnceTurnedOnAndLocationGranted() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        VZWWiFiSecurityTileFragment tile = new VZWWiFiSecurityTileFragment();
        tile.setAttrLayout(R.layout.vzw_tile_fragment);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tile).commitNow();
        android.widget.ImageView status = tile.getView().findViewById(R.id.title_status_icon);
        assertEquals(R.drawable.feature_disabled_indicator, shadowOf(status.getDrawable()).getCreatedFromResId());

        WifiConfigProvider.getInstance(activity).transaction().putBoolean("WiFiprotection", true).commit();
        controller.pause().resume();
        assertEquals(R.drawable.feature_disabled_indicator, shadowOf(status.getDrawable()).getCreatedFromResId());

        shadowOf(activity.getApplication()).grantPermissions(LocationPermissions.getPermissions());
        controller.pause().resume();
        assertEquals(R.drawable.feature_enabled_indicator, shadowOf(status.getDrawable()).getCreatedFromResId());
    }
}
