/*
 * Tests two permission screens, with onboarding marked shown and complete before each test. The
 * primer's primary button must ask only for permissions not yet granted; READ_SMS is granted
 * first, so it must be absent. The consolidated screen's secondary button must clear onboarding
 * completion and finish with RESULT_CANCELED and permission_abort set to true.
 */
package com.zenrivio.verizon.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.quavevex.suite.R;
import com.zenrivio.verizon.permissions.activities.ConsolidatedPermissionsGuideActivity;
import com.zenrivio.verizon.permissions.activities.PermissionsPrimerGuideActivity;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so both screens start with onboarding finished.
     */
    @Before
    public void onboarded() {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
    }

    @Test
    public void acceptAsksForTheMissingPermissionsOnly() {
        // Granted through the shadow application before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        PermissionsPrimerGuideActivity activity = Robolectric.buildActivity(PermissionsPrimerGuideActivity.class).setup().get();

        activity.findViewById(R.id.primary_button).performClick();

        // getLastRequestedPermission reflects the latest permission request. If the click
        // requested nothing, this is null and the line throws a NullPointerException.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(asked.contains(Manifest.permission.READ_SMS));
        assertTrue(asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // All three missing permissions must be in the same request.
        assertTrue(asked.contains(Manifest.permission.BIND_ACCESSIBILITY_SERVICE));
    }

    @Test
    public void disableProtectionOnTheConsolidatedScreenEndsSetupAndCancels() {
        ConsolidatedPermissionsGuideActivity activity = Robolectric.buildActivity(ConsolidatedPermissionsGuideActivity.class).setup().get();

        activity.findViewById(R.id.secondary_button).performClick();

        // Completion was set true in @Before, so it must now be false.
        assertFalse(SettingsStore.getInstance(context).isOnboardingComplete());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The default is false, so a missing permission_abort extra fails the assertion.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("permission_abort", false));
    }
}
