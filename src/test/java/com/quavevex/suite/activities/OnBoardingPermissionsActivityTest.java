package com.quavevex.suite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.mms.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The onboarding's permission screen, opened by its action (as the purchase end and the remove-ads
 * screen open it): Proceed records the finished step and goes to the dashboard; Cancel in the bar
 * goes there without recording it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingPermissionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    private OnBoardingPermissionsActivity open() {
        Intent intent = IntentFactory.createIntent(app, "mcafee.intent.action.onboarding_permissions");
        return Robolectric.buildActivity(OnBoardingPermissionsActivity.class, intent).setup().get();
    }

    @Test
    public void proceedRecordsTheStepAndOpensTheDashboard() {
        OnBoardingPermissionsActivity screen = open();
        screen.findViewById(R.id.btn_proceed_action).performClick();
        assertEquals("ON_BOARDING_ACCESSIBILITY_PERMISSION",
                SettingsStore.getInstance(app).getString("onboarding_flag", null));
        assertEquals("mcafee.vzwmms.intent.action.dashboard",
                shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelInTheBarLeavesForTheDashboardWithoutRecordingTheStep() {
        OnBoardingPermissionsActivity screen = open();
        screen.getSupportActionBar().getCustomView().findViewById(R.id.img_actionbar_cancel).performClick();
        assertNull(SettingsStore.getInstance(app).getString("onboarding_flag", null));
        assertEquals("mcafee.vzwmms.intent.action.dashboard",
                shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void grantingOnlyApproximateLocationIsNotReportedAsPreciseLocation() {
        OnBoardingPermissionsActivity screen = open();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(103,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED", sent.getAction());
        }
    }
}
