/*
 * Counts the pages of the dark web education carousel under two license states. With the default
 * license the pager holds one page, and after setLicenseInfo is given the second license it holds
 * three. pages() builds a new activity on each call, so the second count reflects the license set
 * in between. tearDown writes the license and feature values back.
 */
package com.zenrivio.activities.identity.activities;

import static org.junit.Assert.assertEquals;

import androidx.viewpager2.widget.ViewPager2;

import com.quavevex.suite.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DarkWebInfoActivityTest {

    /** The licence and feature settings live in a shared config: put them back for the next test. */
    @After
    public void tearDown() {
        ConfigManager cm = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        cm.setLicenseInfo(0, 0L, 0L, false);
        cm.setConfig(ConfigManager.Configuration.VZ_SECURE_FEATURE_ENUM, "0");
    }

    private static int pages() {
        DarkWebInfoActivity activity = Robolectric.buildActivity(DarkWebInfoActivity.class).setup().get();
        // Idling lets the pager's adapter be filled before its item count is read.
        ShadowLooper.idleMainLooper();
        ViewPager2 pager = activity.findViewById(R.id.educationViewPager);
        return pager.getAdapter().getItemCount();
    }

    @Test
    public void basicUsersSeeTheFreeScanPageAndPremiumUsersTheWholeCarousel() {
        assertEquals(1, pages());
        // The same test process holds the changed license, which the following pages() call and
        // then tearDown both rely on.
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setLicenseInfo(3, Long.MAX_VALUE, 1000L, false);
        assertEquals(3, pages());
    }
}
