/*
 * Drives the renewal banner fragment on the dashboard through licence states written into the
 * config. setUp marks onboarding done and turns on trials and purchase controls, with a 7-day
 * check window and a 2-day reappear window. openDashboard builds a fresh dashboard each time and
 * returns its banner, and trialEndingIn writes a type 1 licence expiring the given time from now.
 * The first test walks remaining time through 30, 3 and 1 days; the second uses licence type 2 and
 * follows the banner's dialog to the post-registration action.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's upsell banner (on the renewal banner's rules): the reminder before a trial ends, closed until it reappears; the basic line's upsell. */
@RunWith(RobolectricTestRunner.class)
public class VZWUPSellBannerFragmentTest {
    /**
     * The test application, shared by the config and settings singletons.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ConfigManager config;

    @Before
    public void setUp() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(context);
        settings.setOnboardingShown(true);
        settings.setOnboardingComplete(true);
        config = ConfigManager.getInstance(context);
        config.setConfig(ConfigManager.Configuration.ODT_ALLOWED, "true");
        config.setConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS, "true");
        // With check day 7 and reappear day 2: 30 days left shows no banner, about 3 days left
        // shows it, and once closed it stays hidden until about 1 day remains.
        config.setConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY, "7");
        config.setConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_REAPPER_DAY, "2");
        config.setConfig(ConfigManager.Configuration.LAST_PAYMENT_TYPE, "1");
    }

    /**
     * A new dashboard per call makes the banner read the config as it stands now; the idle lets
     * queued main-thread work finish before the fragment is returned.
     */
    private RenewalExpiredBannerFragment openDashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (RenewalExpiredBannerFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.renewal_expired_banner);
    }

    private String title(RenewalExpiredBannerFragment banner) {
        return ((TextView) banner.getView().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Expiry is counted from the current clock at each call, so each step's remaining time is
     * exact relative to now.
     */
    private void trialEndingIn(long millis) {
        long now = System.currentTimeMillis();
        config.setLicenseInfo(1, now + millis, now, false);
    }

    @Test
    public void aTrialEndingSoonIsRemindedAndAClosedReminderComesBackNearTheEnd() {
        trialEndingIn(30 * DateUtils.DAY_IN_MILLIS);
        assertTrue(openDashboard().isHidden());

        // The extra hour keeps the remaining time off an exact day boundary.
        trialEndingIn(3 * DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS);
        RenewalExpiredBannerFragment banner = openDashboard();
        assertFalse(banner.isHidden());
        banner.getView().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.isHidden());
        assertTrue(config.getBoolConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED));
        // A new dashboard still hides it: the closed flag lives in the config, not just in the
        // closed fragment.
        assertTrue(openDashboard().isHidden());

        // 1 day and an hour left falls inside the 2-day reappear window, so the closed reminder
        // shows again.
        trialEndingIn(DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS);
        assertFalse(openDashboard().isHidden());
    }

    @Test
    public void aBasicLineIsOfferedTheUpgradeWhichOpensTheCatalogAndCanBeClosed() {
        // Licence type 2 with zero expiry and start is the basic line case, titled with the
        // line-level upsell text.
        config.setLicenseInfo(2, 0L, 0L, false);
        RenewalExpiredBannerFragment banner = openDashboard();
        assertFalse(banner.isHidden());
        assertEquals(context.getString(R.string.upsell_banner_line_level), title(banner));

        banner.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The banner click opens a dialog as its only child fragment; its primary button starts
        // the next activity.
        DialogFragment dialog = (DialogFragment) banner.getChildFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(R.id.primaryDialogButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(banner.getActivity()).getNextStartedActivity();
        assertEquals(QuaveVexIntents.POST_REGISTRATION_ACTIVITY.toString(), next.getAction());

        // Closing the upsell sets the same closed flag as closing the trial reminder.
        banner.getView().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.isHidden());
        assertTrue(config.getBoolConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED));
    }
}
