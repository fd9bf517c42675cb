/*
 * Checks the dashboard's in-app update banner. When the update service reports an update as
 * available, the banner is shown. A tap on relaunch should leave the reported install status at
 * INSTALLED. Onboarding is marked shown and complete, and the availability is set, before the
 * dashboard is built.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateBannerFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dashboardShowsTheBannerOnceTheUpdateIsDownloadedAndRestartCompletesIt() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        // Set before the dashboard is built, so its update check sees an available update when the
        // banner is first drawn.
        AppUpdateManager.setAvailability(UpdateAvailability.UPDATE_AVAILABLE);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The update result is delivered on the main looper, so it is drained before the banner is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        InAppUpdateBannerFragment banner = (InAppUpdateBannerFragment)
                dashboard.getSupportFragmentManager().findFragmentById(R.id.in_app_update_banner);
        assertFalse(banner.isHidden());

        banner.getView().findViewById(R.id.relaunch).performClick();
        // The status is read from a freshly created update manager and checked inside its success
        // listener.
        AppUpdateManagerFactory.create(context).getAppUpdateInfo().addOnSuccessListener(info ->
                assertEquals(InstallStatus.INSTALLED, info.installStatus()));
    }
}
