/*
 * Checks the dashboard's identity-enrolment banner. It starts hidden, appears when the local
 * broadcast BREACHES_ADDRESSED_IDENTITY_UNENROLLED is sent, and a tap on it starts the
 * identity-enrolment action with "Banner Notification" as the last trigger. Its close button hides
 * it again. Onboarding is marked shown and complete before the dashboard is built.
 */
package com.zenrivio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnrollToIdentityBannerFragmentTest {

    @Test
    public void theDashboardShowsTheBannerWhenInsightsAsksAndItLeadsToEnrolment() {
        Context context = RuntimeEnvironment.getApplication();
        // The onboarding flags are set before the dashboard is built.
        SettingsStore.getInstance(context).setOnboardingShown(true);
        SettingsStore.getInstance(context).setOnboardingComplete(true);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EnrollToIdentityBannerFragment banner = (EnrollToIdentityBannerFragment)
                dashboard.getSupportFragmentManager().findFragmentById(R.id.enroll_to_identity_banner);
        // Without the broadcast the banner stays hidden.
        assertTrue(banner.isHidden());

        // the request the insights send when identity protection is not active yet
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BREACHES_ADDRESSED_IDENTITY_UNENROLLED"));
        // Local broadcasts arrive through the main looper, so it is drained before the banner is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(banner.isHidden());

        banner.getView().performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.toString(), next.getAction());
        // The extra's key is itself a string resource. Its value records that the banner caused
        // the enrolment.
        assertEquals("Banner Notification", next.getStringExtra(dashboard.getString(R.string.last_trigger_action)));

        banner.getView().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing hides the banner rather than starting anything.
        assertTrue(banner.isHidden());
    }
}
