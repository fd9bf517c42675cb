package com.zenrivio.wifi.ui;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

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
        controller.pause().resume();
        tile.getView().performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertNotEquals(settings.getAction(), main.getAction());
        assertEquals(tile.getTargetIntent(activity), main.getAction());
    }
}
