/*
 * Checks the quick tour for an onboarded user who holds no licensed feature. The pager then has a
 * single page, and the main-menu button starts an intent that the package manager resolves to the
 * dashboard while the tour finishes itself.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickTourActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withNoLicensedFeatureTheTourHasTheGeneralPageAndItsButtonOpensTheDashboard() {
        // Both onboarding flags are stored before the activity is built, so the tour sees a user
        // who has already completed onboarding.
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);

        QuickTourActivity tour = Robolectric.buildActivity(QuickTourActivity.class).setup().get();
        ViewPager pager = tour.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());

        tour.findViewById(R.id.ButtonGoToMainMenu).performClick();
        // The started intent is read from the application's shadow and then resolved through the
        // package manager, which matches it whether it names the dashboard by component or by
        // action.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(),
                context.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertTrue(tour.isFinishing());
    }
}
